// Stand-in for a real mail service: Parse Server's email adapter, but instead of sending
// anything it appends each mail as one JSON line {"to", "subject", "text"} to a file
// (default stubs/backend/mails.log, overridable with the MAIL_FILE environment variable),
// so that a test can read the password-reset link from it.
'use strict';

const fs = require('fs');
const path = require('path');

const DEFAULT_MAIL_FILE = path.join(__dirname, 'mails.log');

class FileMailAdapter {
  constructor(options = {}) {
    this.file = options.file || process.env.MAIL_FILE || DEFAULT_MAIL_FILE;
  }

  // Parse Server builds to/subject/text itself (its default reset and verification mails)
  // and calls sendMail. The line is written synchronously, so it is in the file before the
  // HTTP answer to the request that caused it.
  sendMail({ to, subject, text }) {
    const line = JSON.stringify({ to, subject, text }) + '\n';
    fs.mkdirSync(path.dirname(this.file), { recursive: true });
    fs.appendFileSync(this.file, line, 'utf8');
    return Promise.resolve();
  }
}

module.exports = FileMailAdapter;
module.exports.FileMailAdapter = FileMailAdapter;
module.exports.DEFAULT_MAIL_FILE = DEFAULT_MAIL_FILE;
