"""Stand-in for the app's portal (the real one can't be had), written from the app's own calls.

JSON over plain HTTP on 127.0.0.1:$PORTAL_PORT; all state lives in memory while it runs.
The e-mail with a login code is replaced by a line in $STUBS_DIR/portal.log and the file
$STUBS_DIR/codes/<email>.
New accounts are registered in the running prosody with prosodyctl ($PROSODY_CONFIG).
The APK served at /app/app.apk is $APP_APK (default $STUBS_DIR/app/app.apk); its version is
$APP_VERSION or the file app.version beside it. Started by stubs/run.sh.
"""
import hashlib, html.parser, json, os, random, re, secrets, subprocess, threading, time
import urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.environ.get("STUBS_DIR", "/tmp/stubs-run")
PORT = int(os.environ.get("PORTAL_PORT", "8080"))
XMPP_PORT = int(os.environ.get("XMPP_PORT", "5222"))
CFG = os.environ.get("PROSODY_CONFIG", os.path.join(HERE, "..", "prosody", "prosody.cfg.lua"))
APK = os.environ.get("APP_APK", os.path.join(RUN, "app", "app.apk"))
DOMAIN, MUC, BOTS = "localhost", "conference.localhost", "bots.localhost"
COLORS = ["indigo", "blue", "teal", "green", "amber", "orange", "red", "violet"]

lock = threading.Lock()
codes = {}      # email -> code
users = {}      # id -> {id, email, jid, nickname, about, color, password}
tokens = {}     # token -> (user id, device id)
devices = {}    # id -> {id, user, kind, label, push}
contacts = set()  # (user id, user id)
groups = {}     # id -> {id, title, members: {user id: role}, sections: [{id, title, room}]}
invites = {}    # code -> {kind, group, section, user, used}
mutes = {}      # user id -> {chat: iso time | None}
seq = {"user": 0, "device": 0, "group": 0, "section": 0}


class Fail(Exception):
    def __init__(self, status, error):
        self.status, self.error = status, error


def log(line):
    line = time.strftime("%H:%M:%S ") + line
    print(line, flush=True)
    with open(os.path.join(RUN, "portal.log"), "a") as f:
        f.write(line + "\n")


def next_id(kind):
    seq[kind] += 1
    return seq[kind]


def iso(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(ts))


def user_json(u):
    return {"id": u["id"], "jid": u["jid"], "nickname": u["nickname"], "about": u["about"],
            "avatar": {"type": "letter", "color": u["color"]}, "is_bot": False}


def by_jid(jid):
    jid = (jid or "").strip().lower()
    return next((u for u in users.values() if u["jid"] == jid), None)


def group_of(gid, uid):
    g = groups.get(gid)
    if not g:
        raise Fail(404, "Группа не найдена")
    if uid not in g["members"]:
        raise Fail(403, "Нет доступа")
    return g


def sections_json(g):
    return [{"id": s["id"], "title": s["title"], "room": s["room"]} for s in g["sections"]]


def new_user(email, nickname):
    base = re.sub(r"[^a-z0-9._-]", "", email.split("@")[0].lower()).strip("._-") or "user"
    name, n = base, 1
    while by_jid(name + "@" + DOMAIN):
        n += 1
        name = base + str(n)
    password = secrets.token_urlsafe(12)
    r = subprocess.run(["prosodyctl", "--config", CFG, "register", name, DOMAIN, password],
                       capture_output=True, text=True, timeout=30)
    if r.returncode != 0:
        log("prosodyctl register %s failed: %s" % (name, (r.stdout + r.stderr).strip()))
        raise Fail(500, "Не удалось создать учётную запись")
    uid = next_id("user")
    users[uid] = {"id": uid, "email": email, "jid": name + "@" + DOMAIN, "nickname": nickname,
                  "about": "", "color": random.choice(COLORS), "password": password}
    return users[uid]


def new_invite(base, **kw):
    code = secrets.token_hex(5)
    invites[code] = dict({"kind": "group", "group": None, "section": None, "user": None, "used": False}, **kw)
    return {"invite": {"code": code, "url": base + "/i/" + code}}


class OG(html.parser.HTMLParser):
    def __init__(self):
        super().__init__()
        self.meta, self.title, self.in_title = {}, "", False

    def handle_starttag(self, tag, attrs):
        a = dict(attrs)
        key = a.get("property") or a.get("name") or ""
        if tag == "meta" and key.startswith("og:") and a.get("content") and key not in self.meta:
            self.meta[key] = a["content"].strip()
        self.in_title = tag == "title"

    def handle_endtag(self, tag):
        self.in_title = False

    def handle_data(self, data):
        if self.in_title:
            self.title += data


def og(url):
    if not url.startswith(("http://", "https://")):
        raise Fail(400, "Неверная ссылка")
    try:
        req = urllib.request.Request(url, headers={"User-Agent": "Mozilla/5.0 (portal og)"})
        with urllib.request.urlopen(req, timeout=5) as r:
            text = r.read(1 << 20).decode(r.headers.get_content_charset() or "utf-8", "replace")
            final = r.geturl()
    except Exception as e:
        log("og %s: %s" % (url, e))
        raise Fail(502, "Не удалось открыть ссылку")
    p = OG()
    p.feed(text)
    m = p.meta
    image = m.get("og:image")
    og = {"title": m.get("og:title") or " ".join(p.title.split()),
          "site": m.get("og:site_name"),
          "description": m.get("og:description"),
          "image": urllib.parse.urljoin(final, image) if image else None}
    # what the page lacks is left out: the app reads a JSON null as the text "null"
    return {"og": {k: v for k, v in og.items() if v}}


def apk_info():
    if not os.path.isfile(APK):
        raise Fail(404, "Нет обновлений")
    version = os.environ.get("APP_VERSION")
    vfile = os.path.join(os.path.dirname(APK), "app.version")
    if not version and os.path.isfile(vfile):
        version = open(vfile).read().strip()
    h = hashlib.sha256()
    with open(APK, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 16), b""):
            h.update(chunk)
    return {"version": version or "", "url": "/app/app.apk", "size": os.path.getsize(APK), "sha256": h.hexdigest()}


def auth_code(body):
    email = str(body.get("email") or "").strip().lower()
    if not re.fullmatch(r"[^@/\s]+@[^@/\s]+", email):
        raise Fail(400, "Введите адрес почты")
    code = "%06d" % secrets.randbelow(1000000)
    codes[email] = code
    os.makedirs(os.path.join(RUN, "codes"), exist_ok=True)
    with open(os.path.join(RUN, "codes", email), "w") as f:
        f.write(code + "\n")
    log("code for %s: %s" % (email, code))
    return {"ok": True}


def confirm(body):
    email = str(body.get("email") or "").strip().lower()
    if not email or codes.get(email) != str(body.get("code") or "").strip():
        raise Fail(400, "Неверный код")
    u = next((u for u in users.values() if u["email"] == email), None)
    if not u:
        nickname = str(body.get("nickname") or "").strip()
        if not nickname:
            return {"next": "nickname", "suggested": email.split("@")[0]}
        u = new_user(email, nickname)
    del codes[email]
    did = next_id("device")
    devices[did] = {"id": did, "user": u["id"], "kind": body.get("device_kind"),
                    "label": body.get("device_label"), "push": None}
    token = secrets.token_hex(20)
    tokens[token] = (u["id"], did)
    return {"token": token, "device": {"id": did}, "user": user_json(u),
            "xmpp": {"jid": u["jid"], "password": u["password"], "host": "127.0.0.1", "port": XMPP_PORT,
                     "muc": MUC, "bots": BOTS}}


def handle(h, method, path, q, body):
    """Answers one call under the lock; h is the request handler (headers, base url)."""
    if method == "POST" and path == "/auth/code":
        return auth_code(body)
    if method == "POST" and path == "/auth/code/confirm":
        return confirm(body)
    m = re.fullmatch(r"/invites/(\w+)", path)
    if method == "GET" and m:
        inv = invites.get(m.group(1))
        if not inv:
            raise Fail(404, "Приглашение не найдено")
        if inv["kind"] == "user":
            return {"invite": {"valid": True, "kind": "user", "title": users[inv["user"]]["nickname"]}}
        g = groups[inv["group"]]
        s = next(s for s in g["sections"] if s["id"] == inv["section"])
        return {"invite": {"valid": not inv["used"], "kind": "group", "title": g["title"], "section": s["title"]}}

    token = h.headers.get("Authorization", "")[7:].strip()
    if token not in tokens:
        raise Fail(401, "Нужно войти")
    uid, _ = tokens[token]
    me = users[uid]

    if method == "GET" and path == "/users/search":
        s = q.get("q", [""])[0].strip().lower()
        found = [u for u in users.values() if s in u["nickname"].lower() or s in u["jid"] or s in u["email"]]
        return {"users": [user_json(u) for u in found[:50]]}
    if method == "GET" and path == "/users/lookup":
        found = [by_jid(j) for j in q.get("jid", [])]
        return {"users": {u["jid"]: user_json(u) for u in found if u}}
    if method == "GET" and path == "/users/card":
        u = by_jid(q.get("jid", [""])[0])
        if not u:
            raise Fail(404, "Пользователь не найден")
        common = [{"id": g["id"], "title": g["title"]} for g in groups.values()
                  if uid in g["members"] and u["id"] in g["members"]]
        return {"user": user_json(u), "common_groups": common}
    if method == "POST" and path == "/contacts/add":
        other = users.get(body.get("user_id"))
        if not other:
            raise Fail(404, "Пользователь не найден")
        if other["id"] != uid:
            contacts.update({(uid, other["id"]), (other["id"], uid)})
        return {"ok": True}
    if method == "POST" and path == "/profile":
        if str(body.get("nickname") or "").strip():
            me["nickname"] = body["nickname"].strip()
        if isinstance(body.get("about"), str):
            me["about"] = body["about"].strip()
        if body.get("color"):
            me["color"] = body["color"]
        return {"user": user_json(me)}

    if method == "POST" and path == "/groups":
        title = str(body.get("title") or "").strip()
        if not title:
            raise Fail(400, "Введите название группы")
        gid = next_id("group")
        # разделы задаёт администратор портала; здесь — необязательный список названий
        g = {"id": gid, "title": title, "members": {uid: "owner"}, "sections": []}
        for t in body.get("sections") or ["Общий"]:
            sid = next_id("section")
            g["sections"].append({"id": sid, "title": t, "room": "g%d-s%d@%s" % (gid, sid, MUC)})
        for m_id in body.get("member_ids") or []:
            if m_id in users and m_id not in g["members"]:
                g["members"][m_id] = "member"
        groups[gid] = g
        return {"group": {"id": gid, "title": title, "sections": sections_json(g)}}
    m = re.fullmatch(r"/groups/(\d+)", path)
    if method == "GET" and m:
        g = group_of(int(m.group(1)), uid)
        members = [dict(user_json(users[i]), role=r) for i, r in g["members"].items()]
        return {"group": {"id": g["id"], "title": g["title"], "members_count": len(members),
                          "members": members, "sections": sections_json(g)}}
    if method == "GET" and path == "/rooms":
        rooms = {}
        for g in groups.values():
            if uid in g["members"]:
                for pos, s in enumerate(g["sections"]):
                    rooms[s["room"]] = {"group_id": g["id"], "group": g["title"], "section_id": s["id"],
                                        "section": s["title"], "icon": "#", "is_default": pos == 0,
                                        "title": s["title"], "position": pos}
        return {"rooms": rooms}

    m = re.fullmatch(r"/groups/(\d+)/invites", path)
    if method == "POST" and m:
        g = group_of(int(m.group(1)), uid)
        sid = body.get("section_id") or g["sections"][0]["id"]
        if not any(s["id"] == sid for s in g["sections"]):
            raise Fail(404, "Раздел не найден")
        return new_invite(h.base(), group=g["id"], section=sid)
    if method == "POST" and path == "/invites":
        return new_invite(h.base(), kind="user", user=uid)
    m = re.fullmatch(r"/invites/(\w+)/join", path)
    if method == "POST" and m:
        inv = invites.get(m.group(1))
        if not inv:
            raise Fail(404, "Приглашение не найдено")
        if inv["kind"] == "user":
            if inv["user"] != uid:
                contacts.update({(uid, inv["user"]), (inv["user"], uid)})
            return {"kind": "user", "user": user_json(users[inv["user"]])}
        if inv["used"]:
            raise Fail(410, "Ссылка больше не действует")
        inv["used"] = True
        groups[inv["group"]]["members"].setdefault(uid, "member")
        return {"kind": "group", "group": {"id": inv["group"], "title": groups[inv["group"]]["title"]}}

    if path == "/mutes" and method in ("GET", "PUT"):
        mine = mutes.setdefault(uid, {})
        if method == "PUT":
            chat, minutes = str(body.get("chat") or "").strip().lower(), int(body.get("minutes") or 0)
            if not chat:
                raise Fail(400, "Не указан чат")
            if minutes == 0:
                mine.pop(chat, None)
            else:
                mine[chat] = None if minutes < 0 else iso(time.time() + minutes * 60)
        now = iso(time.time())
        for chat in [c for c, t in mine.items() if t is not None and t <= now]:
            del mine[chat]
        return {"mutes": mine}

    if method == "GET" and path == "/devices":
        return {"devices": [{"id": d["id"], "kind": d["kind"], "label": d["label"], "push": d["push"]}
                            for d in devices.values() if d["user"] == uid]}
    m = re.fullmatch(r"/devices/(\d+)(/push)?", path)
    if m and method in ("DELETE", "PUT"):
        d = devices.get(int(m.group(1)))
        if not d or d["user"] != uid:
            raise Fail(404, "Устройство не найдено")
        if method == "PUT" and m.group(2):
            d["push"] = body.get("token") or None
        elif method == "DELETE" and not m.group(2):
            del devices[d["id"]]
            for t in [t for t, v in tokens.items() if v[1] == d["id"]]:
                del tokens[t]
        else:
            raise Fail(404, "Не найдено")
        return {"ok": True}
    raise Fail(404, "Не найдено")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % PORT)

    def send(self, status, data, ctype="application/json; charset=utf-8"):
        if not isinstance(data, bytes):
            data = json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def run(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        url = urllib.parse.urlsplit(self.path)
        path, q = url.path.rstrip("/") or "/", urllib.parse.parse_qs(url.query)
        try:
            body = json.loads(raw) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.send(400, {"error": "Неверный запрос"})
        try:
            if self.command in ("GET", "HEAD") and path == "/app/version":
                return self.send(200, apk_info())
            if self.command in ("GET", "HEAD") and path == "/app/app.apk":
                apk_info()
                with open(APK, "rb") as f:
                    return self.send(200, f.read(), "application/vnd.android.package-archive")
            if self.command == "GET" and path == "/og":
                with lock:
                    if self.headers.get("Authorization", "")[7:].strip() not in tokens:
                        raise Fail(401, "Нужно войти")
                return self.send(200, og(q.get("url", [""])[0]))
            with lock:
                res = handle(self, self.command, path, q, body)
            self.send(200, res)
        except Fail as e:
            self.send(e.status, {"error": e.error})
        except Exception as e:
            log("error: %r" % e)
            self.send(500, {"error": "Ошибка сервера"})

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = run

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))


if __name__ == "__main__":
    os.makedirs(RUN, exist_ok=True)
    srv = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    log("portal on http://127.0.0.1:%d, codes in %s" % (PORT, os.path.join(RUN, "codes")))
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
