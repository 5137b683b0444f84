// Stand-in for the app's signaling server, which is not this project's and can't be had here:
// real pairing, TURN credentials, agent auth and relay, as Signaling.kt calls them.
const http = require('http');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const pairings = new Map(); // code -> { secret, agent, viewer }

const reply = (res, status, body = {}) => res.writeHead(status).end(JSON.stringify(body));

function iceServers(res, ask) {
    const pairing = pairings.get(ask?.code);
    if (!pairing || ask.secret !== pairing.secret) return reply(res, 403);
    const { TURN_URL, TURN_SECRET } = process.env;
    if (!TURN_URL || !TURN_SECRET) return reply(res, 503); // the app falls back to STUN
    // Short-lived TURN REST credentials: the TURN server checks the expiry and the HMAC.
    const username = `${Math.floor(Date.now() / 1000) + 3600}:${ask.code}`;
    const credential = crypto.createHmac('sha1', TURN_SECRET).update(username).digest('base64');
    reply(res, 200, { iceServers: [{ urls: [TURN_URL], username, credential }] });
}

const server = http.createServer((req, res) => {
    let body = '';
    req.on('data', (chunk) => (body += chunk));
    req.on('end', () => {
        const route = `${req.method} ${req.url}`;
        if (route === 'POST /api/ice') {
            let ask; // unparsable: refused as not the agent
            try { ask = JSON.parse(body); } catch {}
            return iceServers(res, ask);
        }
        if (route !== 'POST /api/pair/create') return reply(res, 404);
        let code;
        do code = String(crypto.randomInt(1e6)).padStart(6, '0'); while (pairings.has(code));
        const secret = crypto.randomBytes(16).toString('hex');
        pairings.set(code, { secret });
        console.log('pairing', code);
        reply(res, 200, { code, secret });
    });
});

const sockets = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
    const url = new URL(req.url, 'http://localhost');
    const [code, role, secret] = ['code', 'role', 'secret'].map((key) => url.searchParams.get(key));
    const pairing = pairings.get(code);
    const status = url.pathname !== '/ws' ? 404
        : !pairing || !['agent', 'viewer'].includes(role) || (role === 'agent' && secret !== pairing.secret) ? 403 : 0;
    if (status) return socket.end(`HTTP/1.1 ${status} ${http.STATUS_CODES[status]}\r\n\r\n`);
    sockets.handleUpgrade(req, socket, head, (ws) => join(pairing, code, role, ws));
});

/** One agent and one viewer per code; a newer socket of a role replaces the older. */
function join(pairing, code, role, ws) {
    const other = role === 'agent' ? 'viewer' : 'agent';
    pairing[role]?.close(4000, 'replaced');
    pairing[role] = ws;
    console.log(code, role, 'connected');
    ws.send(JSON.stringify({ type: 'welcome', peerPresent: !!pairing[other] }));
    pairing[other]?.send(JSON.stringify({ type: 'peer-joined' }));
    ws.on('message', (data) => {
        let type = 'malformed';
        try { type = JSON.parse(data).type; } catch {}
        console.log(code, role, 'relays', type);
        pairing[other]?.send(data.toString());
    });
    ws.on('close', () => {
        if (pairing[role] !== ws) return; // replaced: the newer socket stands for the role
        pairing[role] = null;
        console.log(code, role, 'closed');
        pairing[other]?.send(JSON.stringify({ type: 'peer-left' }));
    });
}

const port = Number(process.env.PORT || 8080);
server.listen(port, '127.0.0.1', () => console.log(`signaling stand-in on http://127.0.0.1:${port}`));
