#!/usr/bin/env python3
# 스텁: 외부 API 두 개(UI 카테고리 목록, PAS)를 대신하는 로컬 서버. 실제 서버가 아님.
# 사용법: python3 stubs/ui_pas_stub.py PORT [DATA_JSON]  (127.0.0.1 에만 바인딩)
#   GET /ui-category/list   UI 카테고리 목록 (UI_CATEGORY_TYPE=1, 객체)
#   GET /ui-category/codes  UI 카테고리 목록 (UI_CATEGORY_TYPE=2, 코드만)
#   GET /v1_0/service/category/ui-category/option/name.json?UICategoryCode=N  PAS
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
PAS_PATH = "/v1_0/service/category/ui-category/option/name.json"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(DATA, encoding="utf-8") as f:
            data = json.load(f)
        url = urlparse(self.path)
        if url.path == "/ui-category/list":
            items = [{"code": int(code), "names": entry["names"]} for code, entry in data.items()]
            body = {"status": "OK", "totalCount": len(items), "data": items}
        elif url.path == "/ui-category/codes":
            body = {"status": "OK", "totalCount": len(data), "data": [int(code) for code in data]}
        elif url.path == PAS_PATH:
            code = parse_qs(url.query).get("UICategoryCode", [""])[0]
            entry = data.get(code, {})
            body = {"result": entry["result"]} if "result" in entry else {"message": "unknown UICategoryCode " + code}
        else:
            self.send_error(404)
            return
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
