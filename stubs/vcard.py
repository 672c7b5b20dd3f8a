#!/usr/bin/env python3
"""Stand-in for a Swiss health-insurance card in a PC/SC reader: a virtual card for vsmartcard's vpcd.

It connects to vpcd (pcscd's virtual reader, 127.0.0.1:35963), which counts as inserting the card;
stopping it (Ctrl-C, SIGTERM) removes the card. It answers SELECT by file id and READ BINARY for
EF.ID (2F06) and EF.AD (2F07), built from the fields given:

  python3 stubs/vcard.py --last Muster --first Anna --birth 19800131 --sex 2 --ssn 7561234567897 \
      --insurer-name Sanitas --insurer-number 01509 --card-number 80756015090000123456 --expiry 20301231

--layout 6f00 gives the layout whose SELECT answers the data 6F00; --no-efid leaves EF.ID out.
"""
import argparse
import signal
import socket
import struct
import sys

ATR = bytes([0x3B, 0x80, 0x01, 0x81])
FILE_SIZE = 84


def tlv(tag, value):
    return bytes([tag, len(value)]) + value


def ef_id(a):
    tail = tlv(0x82, a.birth.encode()) + tlv(0x83, a.ssn.encode()) + tlv(0x84, bytes([a.sex]))
    if a.layout == "6f00":
        last, first = a.last.encode(), a.first.encode()
        body = bytes([0x30, 0, 0x31, 0, 0xA0, 0]) + tlv(0x80, last) + bytes([0x31, 0, 0xA1, 0]) \
            + tlv(0x81, first) + tail
    else:
        body = tlv(0x80, f"{a.last}, {a.first}".encode()) + tail
    return tlv(0x65, body)


def ef_ad(a):
    body = tlv(0x90, b"CH") + tlv(0x91, a.insurer_name.encode()) + tlv(0x92, a.insurer_number.encode()) \
        + tlv(0x93, a.card_number.encode()) + tlv(0x94, a.expiry.encode())
    return tlv(0x65, body)


class Card:
    def __init__(self, args):
        self.files = {0x2F07: ef_ad(args)}
        if not args.no_efid:
            self.files[0x2F06] = ef_id(args)
        self.files = {k: v.ljust(FILE_SIZE, b"\0") for k, v in self.files.items()}
        self.layout = args.layout
        self.selected = None

    def apdu(self, c):
        if len(c) < 4:
            return b"\x67\x00"
        ins, p1, p2 = c[1], c[2], c[3]
        if ins == 0xA4:
            if len(c) < 7 or c[4] != 2:
                return b"\x6A\x82"
            fid = (c[5] << 8) | c[6]
            if fid not in self.files:
                return b"\x6A\x82"
            self.selected = fid
            return (b"\x6F\x00" if self.layout == "6f00" else b"") + b"\x90\x00"
        if ins == 0xB0:
            if self.selected is None:
                return b"\x69\x86"
            offset = ((p1 & 0x7F) << 8) | p2
            le = (c[4] if len(c) == 5 else 0) or 256
            return self.files[self.selected][offset:offset + le] + b"\x90\x00"
        return b"\x6D\x00"


def recv(sock, n):
    data = b""
    while len(data) < n:
        chunk = sock.recv(n - len(data))
        if not chunk:
            raise ConnectionError("vpcd closed the connection")
        data += chunk
    return data


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--last", default="Muster")
    p.add_argument("--first", default="Anna")
    p.add_argument("--birth", default="19800131", help="yyyyMMdd")
    p.add_argument("--sex", type=int, default=2, help="1 male, 2 female")
    p.add_argument("--ssn", default="7561234567897")
    p.add_argument("--insurer-name", default="Sanitas")
    p.add_argument("--insurer-number", default="01509")
    p.add_argument("--card-number", default="80756015090000123456")
    p.add_argument("--expiry", default="20301231", help="yyyyMMdd")
    p.add_argument("--layout", choices=["common", "6f00"], default="common")
    p.add_argument("--no-efid", action="store_true", help="the card holds no EF.ID")
    p.add_argument("--vpcd", default="127.0.0.1:35963", help="host:port of vpcd")
    args = p.parse_args()
    card = Card(args)
    host, port = args.vpcd.rsplit(":", 1)
    sock = socket.create_connection((host, int(port)))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"card inserted into vpcd at {args.vpcd}", flush=True)
    try:
        while True:
            (length,) = struct.unpack(">H", recv(sock, 2))
            msg = recv(sock, length)
            if length == 1:
                answer = ATR if msg[0] == 4 else None
            else:
                answer = card.apdu(msg)
            if answer is not None:
                sock.sendall(struct.pack(">H", len(answer)) + answer)
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        sock.close()
        print("card removed", flush=True)


if __name__ == "__main__":
    main()
