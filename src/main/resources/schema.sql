-- TownyMarket tables, created on enable when missing (Database splits this file at semicolons).
CREATE TABLE IF NOT EXISTS companies (
    id TEXT PRIMARY KEY,
    owner TEXT NOT NULL,
    name TEXT NOT NULL UNIQUE,
    description TEXT,
    listed INTEGER NOT NULL DEFAULT 0,
    total_shares INTEGER NOT NULL,
    share_price INTEGER NOT NULL,
    trend_rate REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS holdings (
    player TEXT NOT NULL,
    asset TEXT NOT NULL,
    kind TEXT NOT NULL,
    amount INTEGER NOT NULL,
    PRIMARY KEY (player, asset, kind)
);
CREATE TABLE IF NOT EXISTS orders (
    id TEXT PRIMARY KEY,
    asset TEXT NOT NULL,
    owner TEXT NOT NULL,
    side TEXT NOT NULL,
    type TEXT NOT NULL,
    price INTEGER NOT NULL,
    quantity INTEGER NOT NULL,
    remaining INTEGER NOT NULL,
    status TEXT NOT NULL,
    created_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS trades (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    asset TEXT NOT NULL,
    price INTEGER NOT NULL,
    quantity INTEGER NOT NULL,
    executed_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nation_currencies (
    nation TEXT PRIMARY KEY,
    issuer TEXT NOT NULL,
    symbol TEXT NOT NULL UNIQUE,
    supply INTEGER NOT NULL,
    price INTEGER NOT NULL,
    trend_rate REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS nation_currency_state (
    nation TEXT PRIMARY KEY,
    active_symbol TEXT NOT NULL,
    changed_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS wallets (
    player TEXT NOT NULL,
    currency TEXT NOT NULL,
    amount INTEGER NOT NULL,
    PRIMARY KEY (player, currency)
);
CREATE TABLE IF NOT EXISTS cryptos (
    id TEXT PRIMARY KEY,
    creator TEXT NOT NULL,
    name TEXT NOT NULL UNIQUE,
    symbol TEXT NOT NULL UNIQUE,
    supply INTEGER NOT NULL,
    price INTEGER NOT NULL,
    trend_rate REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS crypto_balances (
    player TEXT NOT NULL,
    symbol TEXT NOT NULL,
    amount INTEGER NOT NULL,
    PRIMARY KEY (player, symbol)
);
CREATE TABLE IF NOT EXISTS crypto_stakes (
    player TEXT NOT NULL,
    symbol TEXT NOT NULL,
    amount INTEGER NOT NULL,
    started_at INTEGER NOT NULL,
    last_reward INTEGER NOT NULL,
    PRIMARY KEY (player, symbol)
);
CREATE TABLE IF NOT EXISTS mining_stats (
    player TEXT NOT NULL,
    symbol TEXT NOT NULL,
    last_mined INTEGER NOT NULL,
    total_mined INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (player, symbol)
);
CREATE TABLE IF NOT EXISTS nation_tax (
    nation TEXT PRIMARY KEY,
    foreign_rate REAL NOT NULL DEFAULT 0,
    stock_rate REAL NOT NULL DEFAULT 0,
    crypto_rate REAL NOT NULL DEFAULT 0,
    treasury REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS tax_ledger (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    nation TEXT NOT NULL,
    asset_type TEXT NOT NULL,
    payer TEXT NOT NULL,
    gross REAL NOT NULL,
    tax REAL NOT NULL,
    created_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nation_nisa (
    nation TEXT PRIMARY KEY,
    limit_amount REAL NOT NULL,
    used_amount REAL NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS nisa_ledger (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    nation TEXT NOT NULL,
    player TEXT NOT NULL,
    asset_type TEXT NOT NULL,
    gross REAL NOT NULL,
    exempt REAL NOT NULL,
    taxable REAL NOT NULL,
    tax REAL NOT NULL,
    created_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS dividends (
    id TEXT PRIMARY KEY,
    company_id TEXT NOT NULL,
    owner TEXT NOT NULL,
    total REAL NOT NULL,
    per_share REAL NOT NULL,
    created_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS dividend_entitlements (
    dividend_id TEXT NOT NULL,
    player TEXT NOT NULL,
    shares INTEGER NOT NULL,
    gross REAL NOT NULL,
    tax REAL NOT NULL,
    net REAL NOT NULL,
    claimed INTEGER NOT NULL DEFAULT 0,
    claimed_at INTEGER,
    PRIMARY KEY (dividend_id, player)
);
CREATE TABLE IF NOT EXISTS company_roles (
    company_id TEXT NOT NULL,
    player TEXT NOT NULL,
    role TEXT NOT NULL,
    permissions TEXT NOT NULL DEFAULT '',
    PRIMARY KEY (company_id, player)
);
CREATE TABLE IF NOT EXISTS company_status (
    company_id TEXT PRIMARY KEY,
    status TEXT NOT NULL,
    reason TEXT,
    closed_at INTEGER
);
CREATE TABLE IF NOT EXISTS company_relations (
    source_company TEXT NOT NULL,
    target_company TEXT NOT NULL,
    relation TEXT NOT NULL,
    note TEXT,
    updated_at INTEGER NOT NULL,
    PRIMARY KEY (source_company, target_company)
);
CREATE TABLE IF NOT EXISTS company_credit_scores (
    company_id TEXT PRIMARY KEY,
    score INTEGER NOT NULL,
    grade TEXT NOT NULL,
    factors TEXT,
    calculated_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS transaction_passcodes (
    player TEXT PRIMARY KEY,
    pass_hash TEXT NOT NULL,
    updated_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS transaction_approvals (
    id TEXT PRIMARY KEY,
    transaction_ref TEXT NOT NULL,
    requester TEXT NOT NULL,
    approver TEXT,
    status TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    approved_at INTEGER
);
CREATE TABLE IF NOT EXISTS employment_contracts (
    id TEXT PRIMARY KEY,
    company_id TEXT NOT NULL,
    player TEXT NOT NULL,
    role TEXT,
    salary REAL NOT NULL,
    terms TEXT,
    starts_at INTEGER NOT NULL,
    ends_at INTEGER NOT NULL,
    status TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS benefit_plans (
    id TEXT PRIMARY KEY,
    company_id TEXT NOT NULL,
    name TEXT NOT NULL,
    details TEXT,
    cost REAL NOT NULL DEFAULT 0,
    enabled INTEGER NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS invoices (
    id TEXT PRIMARY KEY,
    contract_id TEXT,
    issuer_company TEXT NOT NULL,
    recipient_company TEXT NOT NULL,
    amount REAL NOT NULL,
    due_at INTEGER NOT NULL,
    status TEXT NOT NULL,
    created_at INTEGER NOT NULL,
    paid_at INTEGER
);
CREATE TABLE IF NOT EXISTS nation_finance (
    nation TEXT PRIMARY KEY,
    policy_rate REAL NOT NULL DEFAULT 0,
    credit_rating TEXT
);
CREATE TABLE IF NOT EXISTS shareholder_meetings (
    id TEXT PRIMARY KEY,
    company_id TEXT NOT NULL,
    title TEXT NOT NULL,
    description TEXT,
    closes_at INTEGER NOT NULL,
    created_at INTEGER NOT NULL,
    status TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS meeting_votes (
    meeting_id TEXT NOT NULL,
    player TEXT NOT NULL,
    choice TEXT NOT NULL,
    voting_power INTEGER NOT NULL,
    voted_at INTEGER NOT NULL,
    PRIMARY KEY (meeting_id, player)
);
CREATE TABLE IF NOT EXISTS auto_dividend_rules (
    company_id TEXT PRIMARY KEY,
    interval_seconds INTEGER NOT NULL,
    amount REAL NOT NULL,
    next_run INTEGER NOT NULL,
    enabled INTEGER NOT NULL DEFAULT 1,
    updated_by TEXT
);
CREATE TABLE IF NOT EXISTS fund_accounts (
    account_id TEXT PRIMARY KEY,
    owner TEXT NOT NULL,
    owner_kind TEXT NOT NULL,
    currency TEXT NOT NULL,
    available REAL NOT NULL DEFAULT 0,
    reserved REAL NOT NULL DEFAULT 0,
    updated_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS fund_reservations (
    id TEXT PRIMARY KEY,
    account_id TEXT NOT NULL,
    currency TEXT NOT NULL,
    amount REAL NOT NULL,
    reference_id TEXT NOT NULL,
    status TEXT NOT NULL,
    created_at INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS fund_journal (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    tx_key TEXT NOT NULL UNIQUE,
    debit_account TEXT NOT NULL,
    credit_account TEXT NOT NULL,
    currency TEXT NOT NULL,
    amount REAL NOT NULL,
    fee REAL NOT NULL DEFAULT 0,
    memo TEXT,
    created_at INTEGER NOT NULL
);
