/*
 * Stand-in for the MMS hub server (a server that commands other machines, not rebuilt here): a
 * small Socket.IO 4 server that lets MultiCam's workers connect, register and be commanded.
 *   node stubs/hub/hub.js [--port 3000]      (or HUB_PORT=3000)
 * It acks each worker's `register`, sends `broadcast_workers` after every register, unregister or
 * disconnect, prints what the workers send, relays between clients and workers as a hub does, and
 * takes typed commands on its standard input (type `help`). HUB_LOG_FORWARDING=1 asks the workers
 * to forward their log lines as `worker_log`; HUB_VERBOSE=1 prints every telemetry entry.
 */
'use strict';
const http = require('http');
const readline = require('readline');
const { Server } = require('socket.io');

const args = process.argv.slice(2);
const portArg = args.indexOf('--port');
const port = Number(portArg >= 0 ? args[portArg + 1] : process.env.HUB_PORT || 3000);

// Key names shared with the worker's Encoder and readers (nl.zendefen.mms.core.protocol).
const KEY = {
  workerId: 'id', workerType: 'type',
  startLabel: 'label', startTimestamp: 'timestamp', startUtc: 'timestamp_utc',
  actionEvent: 'event', actionWorker: 'worker_id',
};

const server = http.createServer();
const io = new Server(server, { maxHttpBufferSize: 64 * 1024 * 1024 });
const workers = new Map(); // socket id -> registration map
const clients = new Set(); // socket ids of client connections

function log(...parts) {
  console.log(new Date().toISOString().substring(11, 23), ...parts);
}

function registrations() {
  return [...workers.values()];
}

function broadcastWorkers() {
  io.emit('broadcast_workers', registrations());
}

function socketsOf(workerId) {
  const found = [];
  for (const [sid, reg] of workers) {
    if (workerId === '*' || reg[KEY.workerId] === workerId) {
      const s = io.sockets.sockets.get(sid);
      if (s) found.push(s);
    }
  }
  return found;
}

function toWorkers(workerId, event, ...payload) {
  const targets = socketsOf(workerId);
  if (targets.length === 0) log(`no worker '${workerId}' is registered`);
  for (const s of targets) s.emit(event, ...payload);
  return targets.length;
}

function toClients(event, payload) {
  for (const sid of clients) io.sockets.sockets.get(sid)?.emit(event, payload);
}

function brief(value) {
  const text = JSON.stringify(value, (k, v) => (v && v.type === 'Buffer' ? `<${v.data.length} bytes>` : v));
  return text && text.length > 300 ? text.substring(0, 300) + '...' : text;
}

io.on('connection', (socket) => {
  log(`connect ${socket.id} from ${socket.handshake.address}`);

  socket.on('register', (data, ack) => {
    if (data && typeof data === 'object') {
      workers.set(socket.id, data);
      log(`register worker '${data[KEY.workerId]}' (${data[KEY.workerType]})`);
      // remote asks every worker to forward its log lines; a worker with MMS_LOG_FORWARDING=on forwards anyway.
      const reply = { log_forwarding: { event: 'worker_log', remote: !!process.env.HUB_LOG_FORWARDING, min_level: 'info' } };
      if (typeof ack === 'function') ack(reply);
      broadcastWorkers();
    } else {
      clients.add(socket.id);
      log(`register client ${socket.id}`);
      if (typeof data === 'function') data({});
      else if (typeof ack === 'function') ack({});
    }
  });

  socket.on('unregister', (data) => {
    const reg = workers.get(socket.id);
    workers.delete(socket.id);
    log(`unregister '${reg && reg[KEY.workerId]}' ${brief(data)}`);
    broadcastWorkers();
  });

  socket.on('disconnect', (reason) => {
    const reg = workers.get(socket.id);
    workers.delete(socket.id);
    clients.delete(socket.id);
    log(`disconnect ${reg ? `'${reg[KEY.workerId]}'` : socket.id}: ${reason}`);
    if (reg) broadcastWorkers();
  });

  const name = () => (workers.get(socket.id) || {})[KEY.workerId] || socket.id;

  socket.on('worker_push_telemetry', (data) => {
    const entries = (data && data.telemetry) || [];
    log(`telemetry '${name()}' status=${data && data.system_status} entries=${entries.length}`
      + (data && data.message ? ` message=${JSON.stringify(data.message)}` : ''));
    if (process.env.HUB_VERBOSE) for (const e of entries) log(`    '${name()}' ${e.tab_name || ''} | ${e.name} = ${e.value}`);
    toClients('hub_push_telemetry', data);
  });
  socket.on('worker_push_preview', (data) => {
    const buffer = data && data.buffer;
    log(`preview '${name()}' ${buffer ? buffer.length : 0} bytes`);
  });
  socket.on('worker_event', (data, ack) => {
    log(`event '${name()}' ${brief(data)}`);
    // a prompt waits for the id of the action the user chose: the stand-in chooses the first one
    if (typeof ack === 'function') ack((data && data.actions && data.actions[0] && data.actions[0].id) || '');
  });
  socket.on('worker_log', (data, ack) => {
    for (const line of (data && data.lines) || []) log(`log '${name()}' ${line.level} ${line.text}`);
    if (typeof ack === 'function') ack({});
  });
  socket.on('update_configuration_response', (data) => log(`configuration response '${name()}' ${brief(data)}`));
  socket.on('smd', (data) => log(`smd '${name()}' ${brief(data)}`));
  socket.on('triggerbox_data_pulse', (data) => log(`trigger pulse '${name()}' ${brief(data)}`));
  socket.on('rtk_status', (data) => {
    log(`rtk status '${name()}' ${brief(data)}`);
    toClients('rtk_status', data);
  });
  // From a client these command the workers; from a worker they report a failed start.
  socket.on('start', (data) => {
    if (clients.has(socket.id)) startRecording(data);
    else log(`'${name()}' reports start ${brief(data)}`);
  });
  socket.on('stop', (data) => {
    if (clients.has(socket.id)) stopRecording();
    else log(`'${name()}' reports stop ${brief(data)}`);
  });
  socket.on('start_preview', (data) => clients.has(socket.id) && toWorkers('*', 'start_preview', data));
  socket.on('stop_preview', () => clients.has(socket.id) && toWorkers('*', 'stop_preview'));
  socket.on('http_request', (data) => relay('http_request', data, data && data.dst_worker_id));
  socket.on('http_response', (data) => relay('http_response', data, data && data.dst_worker_id));
  for (const event of ['rtk_configure_req', 'rtk_configure_resp', 'rtk_send_gps_data', 'rtk_send_correction_data', 'rtk_status_update']) {
    socket.on(event, (data) => relay(event, data, data && data.destination_id));
  }
});

function relay(event, data, workerId) {
  log(`relay ${event} to '${workerId}'`);
  if (workerId) toWorkers(workerId, event, data);
}

function pad(n) {
  return String(n).padStart(2, '0');
}

function startRecording(params) {
  const now = new Date();
  const stamp = `${now.getUTCFullYear()}-${pad(now.getUTCMonth() + 1)}-${pad(now.getUTCDate())}_`
    + `${pad(now.getUTCHours())}-${pad(now.getUTCMinutes())}-${pad(now.getUTCSeconds())}`;
  const payload = params && typeof params === 'object' ? params : {
    [KEY.startLabel]: typeof params === 'string' && params ? params : `rec_${stamp}`,
    [KEY.startTimestamp]: stamp,
    [KEY.startUtc]: now.toISOString(),
  };
  log(`start ${brief(payload)} -> ${toWorkers('*', 'start', payload)} worker(s)`);
  toClients('start', payload);
}

function stopRecording(workerId = '*') {
  log(`stop -> ${toWorkers(workerId, 'stop')} worker(s)`);
  if (workerId === '*') toClients('stop', null);
}

const HELP = `commands:
  list                                  registered workers and clients
  start [label]                         start a recording on every worker
  stop [worker]                         stop the recording (on one worker only)
  set <worker> <setting> <value>        push a setting (worker_receive_setting)
  config <worker> <file_name> <text>    push a configuration file (update_configuration)
  action <worker> <action> [device]     invoke an action
  preview <worker|*> [w h fps]          ask for previews;  nopreview <worker|*>
  nmea <worker> <sentence>              push NMEA data (hub_push_nmea_data)
  shutdown <worker>                     ask a worker to restart
  quit`;

function command(line) {
  const [cmd, ...rest] = line.trim().split(/\s+/);
  switch (cmd) {
    case undefined: case '': return;
    case 'help': console.log(HELP); return;
    case 'list':
      for (const reg of registrations()) log(`worker '${reg[KEY.workerId]}' (${reg[KEY.workerType]})`);
      log(`${clients.size} client(s)`);
      return;
    case 'start': startRecording(rest.join(' ')); return;
    case 'stop': stopRecording(rest[0]); return;
    case 'set':
      toWorkers(rest[0], 'worker_receive_setting',
        { id: rest[0], settings: [{ setting: rest[1], value: rest.slice(2).join(' ') }] });
      return;
    case 'config':
      toWorkers(rest[0], 'update_configuration',
        [{ configuration_file: { file_name: rest[1], name: rest[1] }, contents: rest.slice(2).join(' ') }]);
      return;
    case 'action':
      toWorkers(rest[0], 'action', { [KEY.actionEvent]: rest[1], [KEY.actionWorker]: rest[2] || rest[0] });
      return;
    case 'preview': {
      const [w, h, fps] = [rest[1] || '640', rest[2] || '480', rest[3] || '5'];
      toWorkers(rest[0] || '*', 'start_preview', { resolution: { width: w, height: h }, fps });
      return;
    }
    case 'nopreview': toWorkers(rest[0] || '*', 'stop_preview'); return;
    case 'nmea': toWorkers(rest[0], 'hub_push_nmea_data', rest.slice(1).join(' ')); return;
    case 'shutdown': toWorkers(rest[0], 'shutdown'); return;
    case 'quit': process.exit(0); return;
    default: console.log(`unknown command '${cmd}'\n${HELP}`);
  }
}

server.listen(port, '127.0.0.1', () => log(`MMS hub stand-in listening on http://localhost:${port} (type 'help')`));
readline.createInterface({ input: process.stdin }).on('line', command);
