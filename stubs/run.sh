#!/usr/bin/env bash
# Starts prosody and the portal stand-in on 127.0.0.1, waits until both answer, prints their addresses.
#   bash stubs/run.sh            run until Ctrl-C / SIGTERM
#   bash stubs/run.sh CMD ARGS   run CMD between start and stop, exit with its code
# Env: STUBS_DIR (run folder, default target/stubs-run), XMPP_PORT (5222), XMPP_HTTP_PORT (5280),
#      PORTAL_PORT (8080), APP_APK, APP_VERSION (see portal.py).
set -u
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "${STUBS_DIR:-target/stubs-run}"
export STUBS_DIR=$(cd "${STUBS_DIR:-target/stubs-run}" && pwd)
export XMPP_PORT=${XMPP_PORT:-5222} XMPP_HTTP_PORT=${XMPP_HTTP_PORT:-5280} PORTAL_PORT=${PORTAL_PORT:-8080}
export PROSODY_CONFIG="$here/prosody/prosody.cfg.lua"

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for port in "$XMPP_PORT" "$XMPP_HTTP_PORT" "$PORTAL_PORT"; do
    if up "$port"; then echo "stubs: port $port on 127.0.0.1 is already in use" >&2; exit 1; fi
done

# stale data of an earlier run (app/ is input and stays)
rm -rf "$STUBS_DIR/prosody" "$STUBS_DIR/codes" "$STUBS_DIR"/portal.*
mkdir -p "$STUBS_DIR/prosody/data" "$STUBS_DIR/prosody/certs" "$STUBS_DIR/codes"

pids=()
stop() {
    trap - EXIT INT TERM
    for p in "${pids[@]}"; do kill -TERM "$p" 2>/dev/null; done
    for p in "${pids[@]}"; do wait "$p" 2>/dev/null; done
}
trap stop EXIT
trap 'stop; exit 130' INT
trap 'stop; exit 143' TERM

prosody -F --config "$PROSODY_CONFIG" >"$STUBS_DIR/prosody/console.log" 2>&1 &
pids+=($!)
# the portal writes its own log to $STUBS_DIR/portal.log; the terminal shows it only without a command
if [ $# -gt 0 ]; then
    python3 -u "$here/portal/portal.py" >/dev/null 2>"$STUBS_DIR/portal.err" &
else
    python3 -u "$here/portal/portal.py" &
fi
pids+=($!)

for i in $(seq 100); do
    up "$XMPP_PORT" && up "$XMPP_HTTP_PORT" && up "$PORTAL_PORT" && break
    for p in "${pids[@]}"; do kill -0 "$p" 2>/dev/null || i=100; done
    if [ "$i" = 100 ]; then
        echo "stubs: start failed; see $STUBS_DIR/prosody/ and $STUBS_DIR/portal.*" >&2
        tail -n 20 "$STUBS_DIR/prosody/console.log" "$STUBS_DIR/portal.err" >&2 2>/dev/null
        exit 1
    fi
    sleep 0.2
done
echo "portal: http://127.0.0.1:$PORTAL_PORT"
echo "xmpp: 127.0.0.1:$XMPP_PORT (http upload: http://127.0.0.1:$XMPP_HTTP_PORT)"
echo "codes: $STUBS_DIR/codes/<email>"

if [ $# -gt 0 ]; then
    "$@"
    rc=$?
    stop
    exit $rc
fi
wait -n "${pids[@]}"
