/*
 * Keeps per-player, per-currency fund accounts with an available and a reserved amount, and
 * records reservations and journal entries. account() creates a zero-balance row on first use, so
 * balance, reserve and transfer always work on an existing account. reserve and transfer turn off
 * auto-commit, make guarded updates, commit or roll back as a unit, and restore auto-commit in
 * finally. transfer also uses its key to refuse a repeat of an earlier transfer.
 */
package jp.quavevex.townymarket.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import jp.quavevex.townymarket.storage.Database;

import org.bukkit.entity.Player;

public final class FundsLedger {
  private final Database db;
  public FundsLedger(Database db){this.db=db;}
  /**
   * The first call creates the account, so a new player sees zero available and zero reserved.
   */
  public String balance(Player p,String currency){try{String id=account(p.getUniqueId().toString(),"PLAYER",currency);try(PreparedStatement s=db.connection().prepareStatement("SELECT available,reserved FROM fund_accounts WHERE account_id=?")){s.setString(1,id);try(ResultSet r=s.executeQuery()){if(!r.next())return currency+" 残高=0 予約=0";return currency+" 残高="+r.getDouble(1)+" 予約="+r.getDouble(2);}}}catch(SQLException e){return "残高取得に失敗しました。";}}
  /**
   * The update matches only while available covers the amount, so available 100 with amount 150
   * changes zero rows and rolls back. Otherwise the amount moves from available to reserved, and
   * an ACTIVE reservation row records the non-blank reference.
   */
  public String reserve(Player p,double amount,String currency,String reference){if(amount<=0||reference==null||reference.isBlank())return "金額と参照IDが不正です。";try{Connection c=db.connection();c.setAutoCommit(false);String a=account(p.getUniqueId().toString(),"PLAYER",currency);try(PreparedStatement s=c.prepareStatement("UPDATE fund_accounts SET available=available-?,reserved=reserved+?,updated_at=? WHERE account_id=? AND available>=?")){s.setDouble(1,amount);s.setDouble(2,amount);s.setLong(3,System.currentTimeMillis());s.setString(4,a);s.setDouble(5,amount);if(s.executeUpdate()!=1){c.rollback();return "利用可能残高が不足しています。";}}try(PreparedStatement s=c.prepareStatement("INSERT INTO fund_reservations(id,account_id,currency,amount,reference_id,status,created_at) VALUES(?,?,?,?,?,'ACTIVE',?)")){s.setString(1,UUID.randomUUID().toString());s.setString(2,a);s.setString(3,currency);s.setDouble(4,amount);s.setString(5,reference);s.setLong(6,System.currentTimeMillis());s.executeUpdate();}c.commit();return "資金を予約しました。";}catch(Exception e){try{db.connection().rollback();}catch(SQLException ignored){}return "資金予約に失敗しました。";}finally{try{db.connection().setAutoCommit(true);}catch(SQLException ignored){}}}
  /**
   * A tx_key already in fund_journal returns before any money moves, so a retried transfer is
   * applied once. The debit is guarded like reserve. The credit is not guarded, because account()
   * has just ensured the receiving row exists. The journal records a fee of 0, and a null memo is
   * stored as an empty string.
   */
  public String transfer(Player from,Player to,double amount,String currency,String txKey,String memo){if(amount<=0||txKey==null||txKey.isBlank())return "金額または取引キーが不正です。";try{Connection c=db.connection();c.setAutoCommit(false);String a=account(from.getUniqueId().toString(),"PLAYER",currency),b=account(to.getUniqueId().toString(),"PLAYER",currency);try(PreparedStatement s=c.prepareStatement("SELECT id FROM fund_journal WHERE tx_key=?")){s.setString(1,txKey);try(ResultSet r=s.executeQuery()){if(r.next()){c.rollback();return "この取引は既に処理済みです。";}}}try(PreparedStatement s=c.prepareStatement("UPDATE fund_accounts SET available=available-?,updated_at=? WHERE account_id=? AND available>=?")){s.setDouble(1,amount);s.setLong(2,System.currentTimeMillis());s.setString(3,a);s.setDouble(4,amount);if(s.executeUpdate()!=1){c.rollback();return "送金元の残高が不足しています。";}}try(PreparedStatement s=c.prepareStatement("UPDATE fund_accounts SET available=available+?,updated_at=? WHERE account_id=?")){s.setDouble(1,amount);s.setLong(2,System.currentTimeMillis());s.setString(3,b);s.executeUpdate();}try(PreparedStatement s=c.prepareStatement("INSERT INTO fund_journal(tx_key,debit_account,credit_account,currency,amount,fee,memo,created_at) VALUES(?,?,?,?,?,0,?,?)")){s.setString(1,txKey);s.setString(2,a);s.setString(3,b);s.setString(4,currency);s.setDouble(5,amount);s.setString(6,memo==null?"":memo);s.setLong(7,System.currentTimeMillis());s.executeUpdate();}c.commit();return "送金しました。";}catch(Exception e){try{db.connection().rollback();}catch(SQLException ignored){}return "送金に失敗しました。";}finally{try{db.connection().setAutoCommit(true);}catch(SQLException ignored){}}}
  /**
   * Account ids join kind, owner and the upper-cased currency with colons, so "jpy" for a player
   * gives PLAYER:<uuid>:JPY. INSERT OR IGNORE leaves an existing row and its balances untouched.
   */
  private String account(String owner,String kind,String currency)throws SQLException{String id=kind+":"+owner+":"+currency.toUpperCase();try(PreparedStatement s=db.connection().prepareStatement("INSERT OR IGNORE INTO fund_accounts(account_id,owner,owner_kind,currency,available,reserved,updated_at) VALUES(?,?,?,?,0,0,?)")){s.setString(1,id);s.setString(2,owner);s.setString(3,kind);s.setString(4,currency.toUpperCase());s.setLong(5,System.currentTimeMillis());s.executeUpdate();}return id;}
}
