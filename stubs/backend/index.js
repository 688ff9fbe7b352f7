// This folder stands in for the app's hosted Parse backend: a local Parse Server 9 on
// PostgreSQL 15 with the app's classes (see seed.json), its cloud function, a mail stand-in
// that writes to a file, and the movie/image files under /media. Start it with ./start.sh.
'use strict';

const path = require('path');
// Logs go to stdout only (start.sh sends them to server.log): no ./logs folder. Parse Server reads
// this variable when it is loaded, before any options are passed.
if (!process.env.PARSE_SERVER_LOGS_FOLDER) process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const express = require('express');
const { ParseServer } = require('parse-server');
const FileMailAdapter = require('./mail-file-adapter');

const HOST = process.env.HOST || '127.0.0.1';
const PORT = Number(process.env.PORT || 1337);
const SERVER_URL = process.env.SERVER_URL || `http://${HOST}:${PORT}/parse`;

// Placeholders from src/main/java/to/jumps/ascape/AscapeApplication.java.
const APP_ID = process.env.APP_ID || 'YOUR_PARSE_APPLICATION_ID';
const CLIENT_KEY = process.env.CLIENT_KEY || 'YOUR_PARSE_CLIENT_KEY';
const MASTER_KEY = process.env.MASTER_KEY || 'ascape-local-master-key';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://ascape:ascape@127.0.0.1:5432/ascape';
const MEDIA_DIR = process.env.MEDIA_DIR || path.join(__dirname, 'media');

async function main() {
  const parseServer = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    databaseURI: DATABASE_URI,
    serverURL: SERVER_URL,
    publicServerURL: process.env.PUBLIC_SERVER_URL || SERVER_URL,
    appName: process.env.APP_NAME || 'Ascape',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    // seed.json names its objects with fixed objectIds, so tests can refer to them.
    allowCustomObjectId: true,
    verifyUserEmails: false,
    emailAdapter: new FileMailAdapter({ file: process.env.MAIL_FILE }),
    // An unknown address gets an error (the app handles EMAIL_NOT_FOUND, 205) instead of a silent success.
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    logLevel: process.env.PARSE_LOG_LEVEL || 'info',
  });
  await parseServer.start();

  const app = express();
  // Movie and image files. express.static sends Content-Length and answers Range requests
  // with 206, which DownloadService needs (size check and resume).
  app.use('/media', express.static(MEDIA_DIR));
  app.use('/parse', emailNotFoundAs205, parseServer.app);

  const httpServer = app.listen(PORT, HOST, err => {
    if (err) return; // reported by the 'error' handler below
    console.log(`Ascape local backend: Parse ${SERVER_URL}, media http://${HOST}:${PORT}/media/`);
  });
  httpServer.on('error', err => {
    console.error(`Ascape local backend cannot listen on ${HOST}:${PORT}:`, err.message);
    process.exit(1);
  });
}

// Parse Server 9 answers a password-reset request for an unknown address (with
// resetPasswordSuccessOnInvalidEmail: false) with OBJECT_NOT_FOUND (101), but the app's
// ForgotPasswordActivity expects EMAIL_NOT_FOUND (205) there: the code is rewritten to 205.
function emailNotFoundAs205(req, res, next) {
  if (req.method === 'POST' && req.path.replace(/\/+$/, '') === '/requestPasswordReset') {
    const json = res.json.bind(res);
    res.json = body => {
      if (res.statusCode >= 400 && body && body.code === 101) {
        body = { ...body, code: 205 };
      }
      return json(body);
    };
  }
  next();
}

main().catch(err => {
  console.error('Ascape local backend failed to start:', err);
  process.exit(1);
});
