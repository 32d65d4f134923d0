#!/usr/bin/env python3
"""Stand-in for the company's Webrun server and its call-me server, which can't be had here.

    python3 stubs/webrun_server.py PORT TOKEN ZONES_FILE

Listens on 127.0.0.1:PORT (0 picks a free port; the first line printed names it) and answers form
posts (ISO-8859-1) to <any path>/<flow>.rule. It records what it is sent, one printed line each. Every
flow but the call-me one needs TOKEN as "token", else it answers HTTP 403.
ZONES_FILE is a JSON array of the zones that WSSacAnuncios answers with (see stubs/zones.json).
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

TOKEN = sys.argv[2]
with open(sys.argv[3], encoding="utf-8") as zones_file:
    ZONES = json.load(zones_file)


def record(what, form, *keys):
    print(what, json.dumps({key: form.get(key) for key in keys}, ensure_ascii=False), flush=True)
    return {"status": "sucesso"}


def error(message):
    return {"status": "erro", "mensagem": message}


def confirma(form):
    if not form.get("cd_evento"):
        return error("cd_evento ausente")
    return record("confirmacao", form, "token", "cd_evento", "sys", "dataConnection")


def associa_face(form):
    if not form.get("id_face"):
        return error("id_face ausente")
    return record("associacao", form, "id_face", "nome_facebook", "token_facebook", "path_url_img", "email")


def divulgado(form):
    if not any(zone.get("cod") == form.get("cod") for zone in ZONES):
        return error("zona desconhecida")
    return record("divulgado", form, "cod", "operacao")


def liga(form):
    if not form.get("dst"):
        return error("dst ausente")
    return record("ligacao", form, "dst", "sys", "ordem_solicitacao")


FLOWS = {"WSMobileGcmConfirma": confirma, "WSSacAssociaFace": associa_face, "WSSacAnunciosDivulgado": divulgado,
         "WSSacAnuncios": lambda form: ZONES, "ura_inicia_ligacao_ligue_me_agora": liga}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        flow = self.path.rsplit("/", 1)[-1].removesuffix(".rule")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("latin-1")
        form = {key: values[0] for key, values in parse_qs(body, keep_blank_values=True, encoding="latin-1").items()}
        if flow not in FLOWS:
            return self.send_error(404)
        if flow != "ura_inicia_ligacao_ligue_me_agora" and form.get("token") != TOKEN:
            return self.send_error(403)
        reply = json.dumps(FLOWS[flow](form), ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(f"webrun stand-in on http://127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
