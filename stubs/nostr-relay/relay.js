// Stand-in for the Nostr relays the user picks in Settings: the npm package @nostr-relay/core served
// over WebSockets (ws) on 127.0.0.1, with its events kept in memory for the life of the process.
//   node stubs/nostr-relay/relay.js [port]   (port 0 or none: any free one; prints "listening <port>")
const { NostrRelay } = require('@nostr-relay/core');
const { EventRepository, EventUtils } = require('@nostr-relay/common');
const { WebSocketServer } = require('ws');

// Stores events and answers filters over them; newest first, as relays answer.
class MemoryEventRepository extends EventRepository {
  constructor() { super(); this.events = new Map(); }
  isSearchSupported() { return false; }
  upsert(event) {
    const isDuplicate = this.events.has(event.id);
    this.events.set(event.id, event);
    return { isDuplicate };
  }
  find(filter) {
    const found = [...this.events.values()]
      .filter((event) => EventUtils.isMatchingFilter(event, filter))
      .sort((a, b) => b.created_at - a.created_at);
    return filter.limit ? found.slice(0, filter.limit) : found;
  }
  async destroy() { this.events.clear(); }
}

const relay = new NostrRelay(new MemoryEventRepository());
const server = new WebSocketServer({ host: '127.0.0.1', port: Number(process.argv[2] || 0) });
server.on('connection', (socket) => {
  relay.handleConnection(socket);
  socket.on('message', async (data) => {
    try {
      await relay.handleMessage(socket, JSON.parse(data.toString()));
    } catch (e) {
      socket.send(JSON.stringify(['NOTICE', `error: ${e.message}`]));
    }
  });
  socket.on('close', () => relay.handleDisconnect(socket));
});
server.on('listening', () => console.log(`listening ${server.address().port}`));
