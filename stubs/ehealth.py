#!/usr/bin/env python3
"""Stand-in for the ehealth server (DIContainer.Host) and its file store, on 127.0.0.1.

  POST /api/1.0/insurance-card          stores the card request JSON, answers {"id": n}
  POST /upload?token=T                  stores the multipart field "file", answers the FileMetadata JSON
  POST /api/1.0/scanner?token=T&appId=A stores the LogoFile JSON, answers {"id": n, "appId": A}
A request without a token gets 401. What it stores lands in the folder --data, numbered in arrival order.

  python3 stubs/ehealth.py --port 18573 --data ehealth-data
"""
import argparse
import email.parser
import email.policy
import itertools
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

counter = itertools.count(1)
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json"):
        data = body.encode() if isinstance(body, str) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def store(self, name, data):
        with lock:
            n = next(counter)
        with open(os.path.join(self.server.data, f"{n:04d}-{name}"), "wb") as f:
            f.write(data)
        return n

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        data = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            data += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return data

    def do_POST(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.body()
        if url.path == "/api/1.0/insurance-card":
            json.loads(body)
            return self.answer(200, {"id": self.store("insurance-card.json", body)})
        if url.path not in ("/upload", "/api/1.0/scanner"):
            return self.answer(404, "not found", "text/plain")
        token = query.get("token")
        if not token:
            return self.answer(401, "token missing", "text/plain")
        if url.path == "/api/1.0/scanner":
            json.loads(body)
            n = self.store(f"scanner-{query.get('appId')}.json", body)
            return self.answer(200, {"id": n, "appId": query.get("appId")})
        head = f"Content-Type: {self.headers['Content-Type']}\r\n\r\n".encode()
        message = email.parser.BytesParser(policy=email.policy.default).parsebytes(head + body)
        part = next((p for p in message.iter_parts() if p.get_param("name", header="content-disposition") == "file"), None)
        if part is None:
            return self.answer(400, "no file part", "text/plain")
        content = part.get_payload(decode=True)
        name = os.path.basename(part.get_filename() or "file")
        n = self.store(name, content)
        self.answer(200, {"name": f"{n:04d}-{name}", "key": secrets.token_hex(16), "iv": secrets.token_hex(8),
                          "size": len(content), "contentType": part.get_content_type(), "token": token})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=18573)
    parser.add_argument("--data", default="ehealth-data")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    global counter  # numbering goes on after what an earlier run stored, so nothing is overwritten
    counter = itertools.count(max((int(f[:4]) for f in os.listdir(args.data) if f[:4].isdigit()), default=0) + 1)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data = args.data
    print(f"ehealth stand-in on http://127.0.0.1:{args.port}, storing in {args.data}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
