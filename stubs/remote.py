#!/usr/bin/env python3
"""Stand-in for the remote servers the app calls (not the real services): F-Droid's package API
and repository, VK's wall.post and Telegram's sendMessage. AppHost reaches it with
-Dhosts=f-droid.org=127.0.0.1:PORT,api.vk.com=127.0.0.1:PORT,api.telegram.org=127.0.0.1:PORT.

    python3 stubs/remote.py PORT APK_DIR [--vk-token T] [--tg-token T]

F-Droid: GET /api/v1/packages/<pkg> answers the highest <pkg>_<code>.apk in APK_DIR,
GET /repo/<file> serves that file. VK and Telegram check the fields the APIs require, answer in
their forms and print each accepted post; with --vk-token / --tg-token only that token is valid.
"""
import json
import os
import re
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

args = sys.argv[1:]
opts = {}
while len(args) >= 2 and args[-2].startswith("--"):
    opts[args[-2]] = args[-1]
    args = args[:-2]
PORT, APKS = int(args[0]), args[1]
VK_TOKEN, TG_TOKEN = opts.get("--vk-token"), opts.get("--tg-token")
counter = {"vk": 0, "tg": 0}


def versions(pkg):
    codes = []
    for name in os.listdir(APKS):
        m = re.fullmatch(re.escape(pkg) + r"_(\d+)\.apk", name)
        if m:
            codes.append(int(m.group(1)))
    return sorted(codes)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def params(self):
        url = urllib.parse.urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n).decode("utf-8") if n else ""
        p = dict(urllib.parse.parse_qsl(url.query))
        p.update(urllib.parse.parse_qsl(body))
        return url.path, p

    def do_GET(self):
        path, p = self.params()
        m = re.fullmatch(r"/api/v1/packages/([\w.]+)", path)
        if m:
            codes = versions(m.group(1))
            if not codes:
                self.send(404, {"error": "not found"})
            else:
                self.send(200, {"packageName": m.group(1), "suggestedVersionCode": codes[-1],
                                "packages": [{"versionCode": c} for c in reversed(codes)]})
            return
        m = re.fullmatch(r"/repo/([\w.-]+\.apk)", path)
        if m and os.path.isfile(os.path.join(APKS, m.group(1))):
            with open(os.path.join(APKS, m.group(1)), "rb") as f:
                self.send(200, f.read(), "application/vnd.android.package-archive")
            return
        self.api(path, p)

    def do_POST(self):
        self.api(*self.params())

    def api(self, path, p):
        if path == "/method/wall.post":
            self.vk(p)
            return
        m = re.fullmatch(r"/bot([^/]+)/sendMessage", path)
        if m:
            self.tg(m.group(1), p)
            return
        self.send(404, {"error": "not found"})

    def vk(self, p):
        def error(code, msg):
            self.send(200, {"error": {"error_code": code, "error_msg": msg,
                                      "request_params": [{"key": "method", "value": "wall.post"}]}})
        if not p.get("access_token"):
            return error(5, "User authorization failed: no access_token passed.")
        if VK_TOKEN is not None and p["access_token"] != VK_TOKEN:
            return error(5, "User authorization failed: invalid access_token (4).")
        if not p.get("v"):
            return error(8, "Invalid request: v (version) is required")
        if not re.fullmatch(r"-?\d+", p.get("owner_id", "")):
            return error(100, "One of the parameters specified was missing or invalid: owner_id is undefined")
        if not p.get("message") and not p.get("attachments"):
            return error(100, "One of the parameters specified was missing or invalid: message is empty or invalid")
        counter["vk"] += 1
        print("VK post %d to %s: %s" % (counter["vk"], p["owner_id"], p["message"]), flush=True)
        self.send(200, {"response": {"post_id": counter["vk"]}})

    def tg(self, token, p):
        if TG_TOKEN is not None and token != TG_TOKEN:
            return self.send(401, {"ok": False, "error_code": 401, "description": "Unauthorized"})
        if not p.get("chat_id"):
            return self.send(400, {"ok": False, "error_code": 400, "description": "Bad Request: chat_id is empty"})
        if not p.get("text"):
            return self.send(400, {"ok": False, "error_code": 400, "description": "Bad Request: message text is empty"})
        counter["tg"] += 1
        print("TG message %d to %s: %s" % (counter["tg"], p["chat_id"], p["text"]), flush=True)
        self.send(200, {"ok": True, "result": {"message_id": counter["tg"], "chat": {"id": p["chat_id"]}, "text": p["text"]}})

    def log_message(self, fmt, *a):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
