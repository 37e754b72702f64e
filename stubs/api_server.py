#!/usr/bin/env python3
"""Stand-in for the deployment API server that the client calls at http://localhost:3457.

Not the real server: a small replacement for running and testing the client. It keeps users,
applications and workflows in a JSON store (first argument, stubs/data.json by default), hands out
tokens at login, and starts executions of the stored workflows.
"""
import base64
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STORE_FILE = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), 'data.json')
with open(STORE_FILE) as f:
    STORE = json.load(f)
TOKENS = {}  # token -> accountId


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, resource=None):
        body = json.dumps({'resource': resource} if resource is not None else {'error': status}).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def account(self, query):
        """The account the query names, if the Bearer token belongs to it."""
        auth = self.headers.get('Authorization', '')
        account_id = query.get('accountId', [None])[0]
        if auth.startswith('Bearer ') and TOKENS.get(auth[7:]) == account_id:
            return account_id
        return None

    def app_of(self, account_id, query):
        app_id = query.get('appId', [None])[0]
        owned = any(a['appId'] == app_id and a['accountId'] == account_id for a in STORE['apps'])
        return app_id if owned else None

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == '/api/users/login':
            return self.login()
        account_id = self.account(query)
        if account_id is None:
            return self.answer(401)
        if url.path == '/api/apps':
            apps = [{'name': a['name'], 'appId': a['appId']} for a in STORE['apps'] if a['accountId'] == account_id]
            return self.answer(200, {'response': apps})
        if url.path == '/api/workflows':
            app_id = self.app_of(account_id, query)
            if app_id is None:
                return self.answer(400)
            workflows = [{k: w[k] for k in ('name', 'uuid', 'envId', 'workflowType', 'services')}
                         for w in STORE['workflows'] if w['appId'] == app_id]
            return self.answer(200, {'response': workflows})
        self.answer(404)

    def login(self):
        auth = self.headers.get('Authorization', '')
        try:
            user, _, password = base64.b64decode(auth[6:]).decode().partition(':') if auth.startswith('Basic ') else ('', '', '')
        except ValueError:
            user, password = '', ''
        for u in STORE['users']:
            if user and u['username'] == user and u['password'] == password:
                token = uuid.uuid4().hex
                TOKENS[token] = u['accountId']
                return self.answer(200, {'token': token, 'accounts': [{'uuid': u['accountId']}]})
        self.answer(401)

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path != '/api/executions':
            return self.answer(404)
        account_id = self.account(query)
        if account_id is None:
            return self.answer(401)
        app_id = self.app_of(account_id, query)
        env_id = query.get('envId', [None])[0]
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            return self.answer(400)
        for w in STORE['workflows']:
            if (app_id and w['appId'] == app_id and w['uuid'] == body.get('orchestrationId')
                    and w['envId'] == env_id and w['workflowType'] == body.get('workflowType')):
                service = next((s for s in w['services'] if s['uuid'] == body.get('serviceId')), None)
                if service is None:
                    break
                execution = {'uuid': uuid.uuid4().hex, 'status': 'RUNNING', 'workflowId': w['uuid'],
                             'envId': env_id, 'serviceId': service['uuid']}
                return self.answer(200, execution)
        self.answer(400)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 3457), Handler).serve_forever()
