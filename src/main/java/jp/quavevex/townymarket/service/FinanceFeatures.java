/*
 * Prices loans for nations and lets operators open shareholder proposals and set automatic
 * dividends, all through SQL on the shared Database connection. A loan rate is the nation's policy
 * rate plus a spread chosen by credit rating, and rateExplanation only formats that number.
 * configureAutoDividend stores one rule per listed company with a due time. runDueAutoDividends,
 * called repeatedly, pays due rules through MarketService and moves each due time forward.
 */
package jp.quavevex.townymarket.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import jp.quavevex.townymarket.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** 融資金利・株主総会議案・上場企業の自動配当を扱う管理機能群。 */
public final class FinanceFeatures {
  private final Database db; private final MarketService market;
  public FinanceFeatures(Database db, MarketService market){this.db=db;this.market=market;}
  /**
   * A nation with no row gets 0 + 3.0, the BBB spread. A null rating also counts as BBB, and any
   * other unrecognised rating adds 12.0. Ratings are upper-cased first, so policy 2.0 with "aa"
   * gives 2.0 + 1.5 = 3.5. A database error yields a flat 15.0.
   */
  public double effectiveLoanRate(String nation){try{ double p=0; String r="BBB"; try(PreparedStatement q=db.connection().prepareStatement("SELECT policy_rate,credit_rating FROM nation_finance WHERE nation=?")){q.setString(1,nation);try(ResultSet s=q.executeQuery()){if(s.next()){p=s.getDouble(1);r=s.getString(2);}}} double spread=switch(r==null?"BBB":r.toUpperCase()){case "AAA"->1.0;case "AA"->1.5;case "A"->2.0;case "BBB"->3.0;case "BB"->5.0;case "B"->8.0;default->12.0;}; return p+spread;}catch(SQLException e){return 15.0;}}
  public String rateExplanation(String nation){double r=effectiveLoanRate(nation);return "国="+nation+" 融資金利="+r+"%（政策金利＋信用格付けスプレッド）";}
  /**
   * Only operators may create proposals. The insert binds values in table column order: a random
   * id, the company id, title, description, closing time, creation time in milliseconds and status
   * OPEN.
   */
  public String createMeeting(Player admin,String company,String title,String description,long closesAt){if(!admin.isOp())return "管理者権限が必要です。";try{String id=null;try(PreparedStatement q=db.connection().prepareStatement("SELECT id FROM companies WHERE name=?")){q.setString(1,company);try(ResultSet s=q.executeQuery()){if(!s.next())return "企業が見つかりません。";id=s.getString(1);}}try(PreparedStatement i=db.connection().prepareStatement("INSERT INTO shareholder_meetings VALUES(?,?,?,?,?,?,?)")){i.setString(1,UUID.randomUUID().toString());i.setString(2,id);i.setString(3,title);i.setString(4,description);i.setLong(5,closesAt);i.setLong(6,System.currentTimeMillis());i.setString(7,"OPEN");i.executeUpdate();}return "株主総会議案を作成しました。";}catch(SQLException e){return "議案作成に失敗しました。";}}
  /**
   * Upserting on company_id replaces an existing rule, re-enables it and restarts its schedule.
   * For example, an interval of 3600 seconds sets next_run one hour from now, in milliseconds.
   */
  public String configureAutoDividend(Player admin,String company,double amount,long intervalSeconds){if(!admin.isOp())return "管理者権限が必要です。";if(amount<=0||intervalSeconds<60)return "配当額は正数、間隔は60秒以上にしてください。";try{String id=null;try(PreparedStatement q=db.connection().prepareStatement("SELECT id FROM companies WHERE name=? AND listed=1")){q.setString(1,company);try(ResultSet s=q.executeQuery()){if(!s.next())return "上場企業が見つかりません。";id=s.getString(1);}}try(PreparedStatement i=db.connection().prepareStatement("INSERT INTO auto_dividend_rules(company_id,interval_seconds,amount,next_run,enabled,updated_by) VALUES(?,?,?,?,1,?) ON CONFLICT(company_id) DO UPDATE SET interval_seconds=excluded.interval_seconds,amount=excluded.amount,next_run=excluded.next_run,enabled=1,updated_by=excluded.updated_by")){i.setString(1,id);i.setLong(2,intervalSeconds);i.setDouble(3,amount);i.setLong(4,System.currentTimeMillis()+intervalSeconds*1000L);i.setString(5,admin.getUniqueId().toString());i.executeUpdate();}return "自動配当を設定しました。";}catch(SQLException e){return "自動配当設定に失敗しました。";}}
  /**
   * Rules whose owner is offline are skipped and stay due for a later call. A payout counts only
   * when the returned message starts with "配当"; next_run then becomes now plus the interval, so
   * several overdue periods lead to a single payment. Any exception ends the scan and returns the
   * count so far.
   */
  public int runDueAutoDividends(){int done=0;long now=System.currentTimeMillis();try(PreparedStatement q=db.connection().prepareStatement("SELECT c.name,c.owner,r.amount,r.interval_seconds FROM auto_dividend_rules r JOIN companies c ON c.id=r.company_id WHERE r.enabled=1 AND r.next_run<=?")){q.setLong(1,now);try(ResultSet r=q.executeQuery()){while(r.next()){Player owner=Bukkit.getPlayer(UUID.fromString(r.getString(2)));if(owner==null||!owner.isOnline())continue;String result=market.payDividend(owner,r.getString(1),r.getDouble(3));if(result.startsWith("配当")){try(PreparedStatement u=db.connection().prepareStatement("UPDATE auto_dividend_rules SET next_run=? WHERE company_id=(SELECT id FROM companies WHERE name=?)")){u.setLong(1,now+r.getLong(4)*1000L);u.setString(2,r.getString(1));u.executeUpdate();}done++;}}}}catch(Exception ignored){}return done;}
}
