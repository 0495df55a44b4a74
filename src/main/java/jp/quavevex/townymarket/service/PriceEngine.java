package jp.quavevex.townymarket.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import jp.quavevex.townymarket.storage.Database;

/** 20ティックごとに一括反映し、ゆるやかなランダム変動とボラティリティを与える。 */
public final class PriceEngine {
  private record Quote(String table,String keyColumn,String priceColumn,long price,double trend){Quote with(long p,double t){return new Quote(table,keyColumn,priceColumn,p,t);}}
  private final Database db; private final Map<String,Quote> quotes=new HashMap<>(); private long ticks; private boolean loaded;
  private static final double VOLATILITY_PER_TICK=0.00004; private static final double MAX_TREND=0.05;
  public PriceEngine(Database db){this.db=db;}
  /**
   * Each tick applies a random ±0.004% change plus trend × 0.015%. A trend of 0.05 adds 0.00075%.
   * If rounding would leave the price unchanged, it moves by 1 in the random direction instead.
   * The price never drops below 1, and the trend decays by 0.02% per tick. Flushes happen when the
   * tick count reaches each multiple of 20 and reload right after writing; a database error is
   * thrown to the scheduler, and a failed flush keeps the values in memory for the next one.
   */
  public void tick(){try{if(!loaded)load(); for(var e:new ArrayList<>(quotes.entrySet())){Quote q=e.getValue(); double r=ThreadLocalRandom.current().nextDouble(-1,1)*VOLATILITY_PER_TICK; double drift=1+r+(q.trend()*0.00015); long np=Math.max(1,Math.round(q.price()*drift)); if(np==q.price()&&r!=0) np=Math.max(1,q.price()+(r>0?1:-1)); double nt=q.trend()*0.9998; quotes.put(e.getKey(),q.with(np,nt));} ticks++; if(ticks%20==0){flush();load();}}catch(SQLException e){throw new IllegalStateException("PriceEngine could not load or write prices",e);}}
  private void load()throws SQLException{loadTable("companies","id","share_price"); loadTable("nation_currencies","nation","price"); loadTable("cryptos","symbol","price"); loaded=true;}
  /**
   * Stored prices below 1 load as 1, and trends are clamped to ±0.05. Map keys are "table:id".
   */
  private void loadTable(String t,String idc,String pc)throws SQLException{try(PreparedStatement s=db.connection().prepareStatement("SELECT "+idc+","+pc+",trend_rate FROM "+t);ResultSet r=s.executeQuery()){while(r.next())quotes.put(t+":"+r.getString(1),new Quote(t,idc,pc,Math.max(1,r.getLong(2)),clamp(r.getDouble(3))));}}
  private void flush()throws SQLException{Connection c=db.connection();c.setAutoCommit(false);try{for(Quote q:quotes.values()){try(PreparedStatement s=c.prepareStatement("UPDATE "+q.table()+" SET "+q.priceColumn()+"=?,trend_rate=? WHERE "+q.keyColumn()+"=?")){s.setLong(1,q.price());s.setDouble(2,q.trend());s.setString(3,findKey(q));s.executeUpdate();}}c.commit();}catch(SQLException e){c.rollback();throw e;}finally{c.setAutoCommit(true);}}
  /**
   * Matches by identity to recover the id from the map key, and returns "" when there is no match.
   */
  private String findKey(Quote target){for(var e:quotes.entrySet()) if(e.getValue()==target) return e.getKey().substring(target.table().length()+1); return "";}
  /** 約定後に直接価格を動かさず、短期トレンドとして保存する。 */
  public void applyOrderTrend(String asset,String side,long quantity){if(asset==null||quantity<1)return;double unit=Math.min(0.010,Math.max(0.0001,quantity/1_000_000.0)); if("SELL".equalsIgnoreCase(side))unit=-unit; for(String table:new String[]{"companies","cryptos"}){String key=table+":"+asset;Quote q=quotes.get(key);if(q!=null)quotes.put(key,q.with(q.price(),clamp(q.trend()+unit)));}}
  private static double clamp(double v){return Math.max(-MAX_TREND,Math.min(MAX_TREND,v));}
}
