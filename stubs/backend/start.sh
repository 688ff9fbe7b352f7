#!/bin/sh
# Starts the local stand-in for the app's Parse backend (run as root):
#   PostgreSQL 15 (Debian cluster "15 main"), role and database "ascape", node modules,
#   Parse Server (node index.js, in the background) on 127.0.0.1:1337, then the seed step.
# Idempotent: when the server already answers, it only returns.
# Env: HOST, PORT (default 127.0.0.1, 1337), DB_NAME/DB_USER/DB_PASSWORD (default ascape),
#      LOG_FILE, PID_FILE (default server.log, server.pid here), MAIL_FILE (default mails.log
#      here), WAIT_SECONDS (default 60), plus whatever index.js reads.
set -eu

DIR="$(cd "$(dirname "$0")" && pwd)"
cd "$DIR"

HOST="${HOST:-127.0.0.1}"
PORT="${PORT:-1337}"
DB_NAME="${DB_NAME:-ascape}"
DB_USER="${DB_USER:-ascape}"
DB_PASSWORD="${DB_PASSWORD:-ascape}"
PG_VERSION=15
PG_CLUSTER=main
HEALTH_URL="http://$HOST:$PORT/parse/health"
LOG_FILE="${LOG_FILE:-$DIR/server.log}"
PID_FILE="${PID_FILE:-$DIR/server.pid}"
WAIT_SECONDS="${WAIT_SECONDS:-60}"

export HOST PORT
export DATABASE_URI="${DATABASE_URI:-postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB_NAME}"

log() { echo "start.sh: $*"; }

healthy() {
  curl -fsS -m 5 "$HEALTH_URL" 2>/dev/null | grep -q '"status":"ok"'
}

if healthy; then
  log "server already answers at $HEALTH_URL"
  exit 0
fi

# --- PostgreSQL 15 ---------------------------------------------------------------------------
if ! pg_lsclusters -h 2>/dev/null | awk '{print $1" "$2}' | grep -qx "$PG_VERSION $PG_CLUSTER"; then
  log "creating PostgreSQL cluster $PG_VERSION/$PG_CLUSTER"
  pg_createcluster "$PG_VERSION" "$PG_CLUSTER"
fi
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c {print $4}' | grep -qx online; then
  log "starting PostgreSQL $PG_VERSION/$PG_CLUSTER"
  pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
fi
i=0
until pg_isready -q -h 127.0.0.1 -p 5432; do
  i=$((i + 1))
  if [ "$i" -ge 30 ]; then log "PostgreSQL does not answer on 127.0.0.1:5432"; exit 1; fi
  sleep 1
done

psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" != 1 ]; then
  log "creating role $DB_USER"
  psql_admin -c "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'"
fi
if [ "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" != 1 ]; then
  log "creating database $DB_NAME"
  psql_admin -c "CREATE DATABASE \"$DB_NAME\" OWNER \"$DB_USER\""
fi

# --- node modules ------------------------------------------------------------------------------
# (again when package-lock.json is newer than the installed tree)
if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  log "installing node modules (npm ci)"
  npm ci --no-audit --no-fund
fi

# --- Parse Server ------------------------------------------------------------------------------
if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  log "server process $(cat "$PID_FILE") is running but not healthy yet; waiting for it"
else
  log "starting Parse Server (log: $LOG_FILE)"
  nohup node index.js >>"$LOG_FILE" 2>&1 </dev/null &
  echo $! >"$PID_FILE"
fi

i=0
until healthy; do
  if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    log "server exited; last lines of $LOG_FILE:"
    tail -n 30 "$LOG_FILE" >&2
    exit 1
  fi
  i=$((i + 1))
  if [ "$i" -ge "$WAIT_SECONDS" ]; then
    log "no answer from $HEALTH_URL after ${WAIT_SECONDS}s; see $LOG_FILE"
    exit 1
  fi
  sleep 1
done
log "server answers at $HEALTH_URL (pid $(cat "$PID_FILE"))"

# --- seed data (creates only what is missing) ----------------------------------------------------
node seed.js
