"""Stand-in for the SDK's platform server (python3 stubs/server.py [port], 127.0.0.1, default 8765).

Serves the games and popups of stubs/data.json and the web pages whose buttons call the SDK's
JavaScript bridges (initdlg, login, ipaynow). Python 3 standard library only; prints each request.
"""
import datetime
import html
import itertools
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
USERS = {}  # username -> uid
UIDS = itertools.count(10001)
ORDERS = itertools.count(1)


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head><body><h3>%s</h3>%s</body></html>"
            % (title, title, body))


def button(label, call):
    return "<button onclick=\"%s\">%s</button> " % (html.escape(call), label)


def call_page(title, call):
    """The page a submitted form answers with: it hands the result to the SDK's bridge."""
    return page(title, "<script>%s</script>" % call)


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, status=200, kind="text/html"):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlsplit(self.path).path
        form = dict(parse_qsl(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")))
        print("POST", path, form, flush=True)
        if path == "/sdk/init":
            game = DATA["games"].get(form.get("gid"))
            reply = {"status": 200, "data": game} if game else {"status": 404, "msg": "unknown game %s" % form.get("gid")}
        elif path == "/sdk/popup":
            base = "http://%s" % self.headers["Host"]
            popups = DATA["popups"].get(form.get("template_id"), {}).get(form.get("event_name"), [])
            today = datetime.date.today().isoformat()
            data = []
            for popup in popups:
                popup = dict(popup, date=today)
                for key in ("url", "content"):
                    if popup.get(key, "").startswith("/"):
                        popup[key] = base + popup[key]
                data.append(popup)
            reply = {"status": 200, "data": data}
        elif path in ("/sdk/role", "/sdk/event"):
            reply = {"status": 200}
        else:
            return self.answer(json.dumps({"status": 404, "msg": "no such api"}), 404, "application/json")
        self.answer(json.dumps(reply, ensure_ascii=False), kind="application/json")

    def do_GET(self):
        url = urlsplit(self.path)
        query = dict(parse_qsl(url.query))
        print("GET", url.path, query, flush=True)
        if url.path == "/sdk/privacy":
            body = page("用户协议与隐私政策", "<p>请阅读并同意用户协议与隐私政策。</p>"
                        + button("同意", "initdlg.onSuccess('2')") + button("不同意", "initdlg.onSuccess('1')"))
        elif url.path == "/sdk/login" and query.get("username"):
            name = query["username"]
            uid = USERS.setdefault(name, str(next(UIDS)))
            user = json.dumps({"uid": uid, "username": name, "token": secrets.token_hex(16)})
            body = call_page("登录成功", "login.onSuccess(%s)" % json.dumps(user))
        elif url.path == "/sdk/login":
            body = page("登录", "<form><input name='username' placeholder='账号'><button>登录</button></form>")
        elif url.path == "/sdk/pay" and query.get("confirm"):
            order_no = "P%s%04d" % (datetime.datetime.now().strftime("%Y%m%d%H%M%S"), next(ORDERS))
            print("order", order_no, "for", query.get("order_id"), flush=True)
            body = call_page("支付成功", "ipaynow.onSuccess(%s)" % json.dumps(order_no))
        elif url.path == "/sdk/pay":
            order = "".join("<li>%s: %s</li>" % (html.escape(k), html.escape(v)) for k, v in query.items())
            pay = "location.href='/sdk/pay?%s'" % urlencode(dict(query, confirm=1))
            body = page("支付", "<ul>%s</ul>" % order + button("支付", pay) + button("取消", "ipaynow.onCancel('cancel')"))
        elif url.path in ("/sdk/service", "/sdk/notice"):
            body = page("客服" if url.path == "/sdk/service" else "活动", "<p>%s</p>" % html.escape(json.dumps(query, ensure_ascii=False)))
        else:
            return self.answer(page("404", ""), 404)
        self.answer(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("platform stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
