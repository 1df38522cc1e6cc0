// Stand-in for the signals backend, which lies outside this project: a WebSocket server on 127.0.0.1 at /ws
// (port from the first argument, 8080 by default). It prints each connection's token and install_id, and sends
// every line typed on its standard input (one JSON frame a line), as is, to every connected client.
const { WebSocketServer } = require('ws');
const readline = require('readline');

const port = Number(process.argv[2] || 8080);
const server = new WebSocketServer({ host: '127.0.0.1', port, path: '/ws' });

server.on('listening', () => console.log(`backend stand-in listening on ws://127.0.0.1:${port}/ws`));
server.on('connection', (socket, request) => {
  const query = new URL(request.url, 'http://127.0.0.1').searchParams;
  console.log(`connected: token=${query.get('token')} install_id=${query.get('install_id')}`);
  socket.on('close', () => console.log('disconnected'));
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (!line.trim()) return;
  server.clients.forEach((client) => client.send(line));
  console.log(`sent to ${server.clients.size} client(s)`);
});
