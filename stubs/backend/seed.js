// Seed step of the local Parse backend (run by start.sh once the server answers).
// Loads seed.json through the REST API with the master key:
//  - creates each class with its fields and classLevelPermissions (public find/get/count, no
//    public writes) or, when the class exists, sets its classLevelPermissions again;
//  - creates each object (fixed objectId, public-read ACL) that does not exist yet and skips the
//    ones that do. With --reset, existing objects get the seed values written over them
//    (e.g. Movie.downloads back to 0); other objects are left alone.
// Env: SERVER_URL (default http://127.0.0.1:1337/parse), APP_ID, MASTER_KEY (as index.js).
'use strict';

const fs = require('fs');
const path = require('path');

const SERVER_URL = (process.env.SERVER_URL ||
  `http://${process.env.HOST || '127.0.0.1'}:${process.env.PORT || 1337}/parse`).replace(/\/$/, '');
const APP_ID = process.env.APP_ID || 'YOUR_PARSE_APPLICATION_ID';
const MASTER_KEY = process.env.MASTER_KEY || 'ascape-local-master-key';
const SEED_FILE = process.env.SEED_FILE || path.join(__dirname, 'seed.json');
const PUBLIC_READ_ACL = { '*': { read: true } };

async function api(method, route, body) {
  const res = await fetch(SERVER_URL + route, {
    method,
    headers: {
      'X-Parse-Application-Id': APP_ID,
      'X-Parse-Master-Key': MASTER_KEY,
      'Content-Type': 'application/json',
    },
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const text = await res.text();
  let json;
  try {
    json = text ? JSON.parse(text) : {};
  } catch {
    json = { error: text };
  }
  return { status: res.status, json };
}

function fail(what, res) {
  throw new Error(`${what}: HTTP ${res.status} ${JSON.stringify(res.json)}`);
}

async function ensureClass(cls, clp, existingClasses) {
  const route = `/schemas/${encodeURIComponent(cls.className)}`;
  if (existingClasses.has(cls.className)) {
    const res = await api('PUT', route, { className: cls.className, classLevelPermissions: clp });
    if (res.status !== 200) fail(`setting classLevelPermissions of ${cls.className}`, res);
    return false;
  }
  const res = await api('POST', route, {
    className: cls.className,
    fields: cls.fields || {},
    classLevelPermissions: clp,
  });
  if (res.status !== 200 && res.status !== 201) fail(`creating class ${cls.className}`, res);
  return true;
}

async function existingIds(className, ids) {
  const where = encodeURIComponent(JSON.stringify({ objectId: { $in: ids } }));
  const res = await api('GET', `/classes/${encodeURIComponent(className)}?where=${where}&keys=objectId&limit=1000`);
  if (res.status !== 200) fail(`listing ${className}`, res);
  return new Set(res.json.results.map(o => o.objectId));
}

async function ensureObject(className, obj, exists, reset) {
  const { objectId, ...fields } = obj;
  const route = `/classes/${encodeURIComponent(className)}`;
  if (exists) {
    if (!reset) return 'kept';
    const res = await api('PUT', `${route}/${encodeURIComponent(objectId)}`, { ACL: PUBLIC_READ_ACL, ...fields });
    if (res.status !== 200) fail(`resetting ${className}/${objectId}`, res);
    return 'reset';
  }
  const res = await api('POST', route, { objectId, ACL: PUBLIC_READ_ACL, ...fields });
  if (res.status !== 201 && res.status !== 200) fail(`creating ${className}/${objectId}`, res);
  return 'created';
}

async function main() {
  const reset = process.argv.includes('--reset');
  const seed = JSON.parse(fs.readFileSync(SEED_FILE, 'utf8'));
  const counts = { created: 0, kept: 0, reset: 0 };
  const newClasses = [];
  // Classes first (a Pointer/Relation field may name a class that comes later), then objects in
  // file order: movies before the rows that point at them, rows before the collections' relations.
  const schemas = await api('GET', '/schemas');
  if (schemas.status !== 200) fail('listing classes', schemas);
  const existingClasses = new Set(schemas.json.results.map(s => s.className));
  for (const cls of seed.classes) {
    if (await ensureClass(cls, seed.classLevelPermissions, existingClasses)) newClasses.push(cls.className);
  }
  for (const cls of seed.classes) {
    const objects = cls.objects || [];
    const present = await existingIds(cls.className, objects.map(o => o.objectId));
    for (const obj of objects) {
      counts[await ensureObject(cls.className, obj, present.has(obj.objectId), reset)]++;
    }
  }
  const parts = [`${counts.created} objects created`, `${counts.kept} already there`];
  if (reset) parts.push(`${counts.reset} reset`);
  if (newClasses.length) parts.push(`new classes: ${newClasses.join(', ')}`);
  console.log(`seed: ${parts.join('; ')}`);
}

main().catch(err => {
  console.error('seed failed:', err.message || err);
  process.exit(1);
});
