#!/bin/bash
# Starts the program with the stand-ins of stubs/ (see README.md): builds it, starts pcscd, the ehealth
# stand-in and, without a display, Xvfb; then runs ch.dorraria.SmartCardReader with JavaFX on the module path.
set -e
cd "$(dirname "$0")/.."
export EHEALTH_PORT="${EHEALTH_PORT:-18573}"
export WIA_STUB_PAGES="${WIA_STUB_PAGES:-$PWD/scanner-pages}"
export PATH="$PWD/stubs/bin:$PATH"
mkdir -p "$WIA_STUB_PAGES"

[ -n "$SKIP_BUILD" ] || mvn -B -q -DskipTests package
pgrep -x pcscd > /dev/null || pcscd
python3 stubs/ehealth.py --port "$EHEALTH_PORT" --data "${EHEALTH_DATA:-$PWD/ehealth-data}" &
children=$!
if [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1280x1024x24 > /dev/null 2>&1 &
  children="$children $!"
  export DISPLAY=:99
fi
trap 'kill $children 2> /dev/null' EXIT

java --module-path target/javafx --add-modules javafx.controls,javafx.swing \
  --add-opens java.smartcardio/sun.security.smartcardio=ALL-UNNAMED \
  -Djava.library.path=target/native -Dehealth.host="http://127.0.0.1:$EHEALTH_PORT" \
  -cp "target/classes:target/lib/*" ch.dorraria.SmartCardReader "$@"
