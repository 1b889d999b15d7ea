-- Prosody config for local runs and tests (stubs/run.sh). Ports and paths come from the environment:
-- STUBS_DIR (run folder, absolute), XMPP_PORT, XMPP_HTTP_PORT.
local dir = os.getenv("STUBS_DIR") or "/tmp/stubs-run"
local http_port = tonumber(os.getenv("XMPP_HTTP_PORT") or "5280")

run_as_root = true
daemonize = false
pidfile = dir .. "/prosody/prosody.pid"
data_path = dir .. "/prosody/data"
certificates = dir .. "/prosody/certs"
log = { info = dir .. "/prosody/prosody.log"; error = dir .. "/prosody/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(os.getenv("XMPP_PORT") or "5222") }
s2s_ports = {}
http_ports = { http_port }
http_interfaces = { "127.0.0.1" }
https_ports = {}
http_default_host = "localhost"
http_external_url = "http://127.0.0.1:" .. http_port .. "/"

c2s_require_encryption = false
s2s_require_encryption = false
allow_registration = false
authentication = "internal_hashed"
storage = "internal"
default_archive_policy = true
archive_expires_after = "never"

modules_enabled = {
    "roster"; "saslauth"; "disco"; "carbons"; "mam"; "smacks"; "ping"; "lastactivity";
}

VirtualHost "localhost"
    modules_enabled = { "http_file_share" }
    http_file_share_size_limit = 100 * 1024 * 1024
    http_file_share_daily_quota = 1024 * 1024 * 1024

VirtualHost "bots.localhost"

Component "conference.localhost" "muc"
    modules_enabled = { "muc_mam" }
    restrict_room_creation = false
    muc_room_locking = false
    muc_room_default_persistent = true
    muc_log_by_default = true
    muc_log_all_rooms = true
