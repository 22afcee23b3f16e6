/*
 * Collects timestamped heart beats, HRV metric samples and raw DC readings for one session, and on
 * freeze splits them at the baseline boundary into two phases of median-based summaries plus an
 * optional 1 to 100 score. The recording methods and freeze are synchronized, ignore input stamped
 * before start or arriving after freeze, and set the truncated flag instead of growing past their
 * caps. The first freeze builds the result, and every later call returns that same object. A score
 * is computed only when nothing was truncated, at least three minutes elapsed, the end passed
 * baselineEnd and the training phase has a positive ratio median.
 */
package com.prirono.bio2.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PicoTrainingReview {
  private static final int MAX_BEATS = 100_000;
  private static final int MAX_METRICS = 100_000;
  private static final int MAX_DC_BINS = 24 * 3600;

  public static final class Beat {
    public final long at;
    public final int hr;
    public final boolean usable;
    /**
     * A beat counts as usable only with a positive heart rate, even when the caller passes true.
     */
    Beat(long at, int hr, boolean usable) { this.at = at; this.hr = hr; this.usable = usable && hr > 0; }
  }

  private static final class Metric {
    long at; double ratio; double rmssd; double sdnn;
    Metric(long at,double r,double rm,double sd){this.at=at;ratio=r;rmssd=rm;sdnn=sd;}
  }

  public static final class Phase {
    public long seconds;
    public int beats;
    public int validBeats;
    public double observedSeconds;
    public double dc = Double.NaN;
    public double hr = Double.NaN;
    public double hr10 = Double.NaN;
    public double hr90 = Double.NaN;
    public double rsa = Double.NaN;
    public double ratio = Double.NaN;
    public int ratioSamples;
    public double rmssd = Double.NaN;
    public double sdnn = Double.NaN;
    public int dcSeconds;
    /**
     * Returns 0 when there are no beats, so there is no division by zero.
     */
    public double coverage() { return beats == 0 ? 0 : validBeats / (double) beats; }
    public boolean hasBeats() { return seconds > 0 && beats >= 3 && finite(hr) && finite(rsa); }
    public boolean sufficient() { return hasBeats() && ratioSamples > 0 && finite(ratio) && ratio > 0; }
  }

  public static final class Result {
    public boolean demo;
    public boolean truncated;
    public long elapsedMs;
    public Phase baseline;
    public Phase training;
    public int score = -1;
    public boolean comparisonAvailable() { return baseline.hasBeats() && training.hasBeats(); }
    /**
     * Checks the reasons in freeze's order, so truncation is reported even for a session under
     * three minutes.
     */
    public String scoreStatus() {
      if (score >= 0) return "available";
      if (truncated) return "capture_limit";
      if (elapsedMs < 180_000L) return "short_session";
      return "missing_training_metrics";
    }
  }

  private final long start;
  private final long baselineEnd;
  private final boolean demo;
  private final List<Beat> beats = new ArrayList<>();
  private final List<Metric> metrics = new ArrayList<>();
  /**
   * Keys are whole seconds since start, and each value holds the running sum and count of the
   * readings in that second.
   */
  private final Map<Long, double[]> dcBins = new TreeMap<>();
  private Result frozen;
  private boolean truncated;

  public PicoTrainingReview(long start, long baselineEnd, boolean demo) {
    this.start = start; this.baselineEnd = baselineEnd; this.demo = demo;
  }

  public synchronized void beat(long at, int hr, boolean firmwareValid) {
    if (frozen != null || at < start) return;
    if (beats.size() >= MAX_BEATS) { truncated = true; return; }
    beats.add(new Beat(at, hr, firmwareValid && hr > 0));
  }

  public synchronized void metrics(long at, double ratio, double rmssd, double sdnn) {
    if (frozen != null || at < start) return;
    if (metrics.size() >= MAX_METRICS) { truncated = true; return; }
    metrics.add(new Metric(at,ratio,rmssd,sdnn));
  }

  public synchronized void dc(long at, int raw) {
    if (frozen != null || at < start || raw <= 0) return;
    long sec = (at - start) / 1000L;
    // The cap counts distinct seconds, so readings for a second that already has a bin are still
    // added after the cap is reached.
    if (dcBins.size() >= MAX_DC_BINS && !dcBins.containsKey(sec)) { truncated = true; return; }
    double[] bin = dcBins.get(sec);
    if (bin == null) { bin = new double[2]; dcBins.put(sec, bin); }
    bin[0] += raw; bin[1]++;
  }

  public synchronized Result freeze(long end) {
    if (frozen != null) return frozen;
    // An end before start is clamped, giving zero elapsed time and empty phases.
    long bounded = Math.max(start, end);
    Result r = new Result(); r.demo=demo; r.truncated=truncated; r.elapsedMs=bounded-start;
    r.baseline=phase(start, Math.min(bounded, baselineEnd));
    // When the end falls before baselineEnd, this range is empty and training stays unscored.
    r.training=phase(baselineEnd, Math.max(baselineEnd, bounded));
    if (!truncated && r.elapsedMs >= 180_000L && bounded > baselineEnd && r.training.sufficient())
      r.score = boundedBreathingScore(r.training.rsa, r.training.ratio);
    frozen=r; return r;
  }

  private Phase phase(long from, long to) {
    Phase p = new Phase(); p.seconds=Math.max(0,to-from)/1000L;
    List<Double> hrs = new ArrayList<>(), ratios = new ArrayList<>(), rm = new ArrayList<>(), sd = new ArrayList<>();
    List<Beat> phaseBeats = new ArrayList<>();
    for (Beat b : beats) if (b.at >= from && b.at < to) { p.beats++; phaseBeats.add(b); if (b.usable) { p.validBeats++; hrs.add((double) b.hr); } }
    // Each usable beat covers the 2.5 s after it, clipped to the phase end, and the cursor keeps
    // overlaps from counting twice; usable beats at 0 and 1000 ms give 2500 + 1000 = 3.5 s.
    long covered=0,cursor=from; for (Beat b: phaseBeats) if (b.usable) {
      long e=Math.min(to,b.at+2500); covered+=Math.max(0,e-Math.max(cursor,b.at)); cursor=Math.max(cursor,e); }
    p.observedSeconds=covered/1000.0;
    Map<Long, List<Double>> r = new TreeMap<>(), rms = new TreeMap<>(), sds = new TreeMap<>();
    // Ratio must be positive, while rmssd and sdnn may be zero; negative or non-finite values are
    // dropped per field.
    for (Metric m : metrics) if (m.at >= from && m.at < to) { bin(r,m.at,m.ratio,true); bin(rms,m.at,m.rmssd,false); bin(sds,m.at,m.sdnn,false); }
    // Taking one median per second, then the median of those, keeps a burst of samples in a single
    // second from outweighing the others.
    medians(r, ratios); medians(rms, rm); medians(sds, sd);
    p.hr=percentile(hrs,.5); p.hr10=percentile(hrs,.1); p.hr90=percentile(hrs,.9);
    p.ratio=percentile(ratios,.5); p.ratioSamples=ratios.size(); p.rmssd=percentile(rm,.5); p.sdnn=percentile(sd,.5);
    List<Double> dc=new ArrayList<>();
    // A bin joins a phase by the start of its second, and its value is the mean raw reading.
    for(Map.Entry<Long,double[]>en:dcBins.entrySet()){ long at=start+en.getKey()*1000L; if(at>=from&&at<to) dc.add(en.getValue()[0]/en.getValue()[1]); }
    p.dc=percentile(dc,.5); p.dcSeconds=dc.size();
    p.rsa=p.beats>=3 ? legacyRsa(phaseBeats) : Double.NaN;
    return p;
  }

  private static void bin(Map<Long,List<Double>>m,long at,double v,boolean requirePositive){
    if(!finite(v)||v<0||(requirePositive&&v==0))return;
    long k=at/1000L; List<Double>l=m.get(k); if(l==null){l=new ArrayList<>();m.put(k,l);} l.add(v); }
  private static void medians(Map<Long,List<Double>>in,List<Double>out){ for(List<Double>v:in.values()) out.add(percentile(v,.5)); }

  public static boolean finite(double v){ return !Double.isNaN(v) && !Double.isInfinite(v); }

  public static double percentile(List<Double> input, double p) {
    if (input.isEmpty()) return Double.NaN;
    List<Double> v = new ArrayList<>(input); Collections.sort(v);
    // Interpolates between neighbours: with 5 values and p = 0.9, pos = 3.6, giving v[3] + 0.6 ×
    // (v[4] − v[3]).
    double pos=(v.size()-1)*p; int lo=(int)pos;
    return v.get(lo)+(v.get(Math.min(lo+1,v.size()-1))-v.get(lo))*(pos-lo);
  }

  // Mean absolute HR swing between alternating peaks and troughs, averaged in whole numbers.
  public static double legacyRsa(List<Beat> beats) {
    int lastType=0; int lastPeak=0; long lastPeakTime=0; long sum=0; int count=0;
    for(int i=1;i<beats.size()-1;i++) {
      Beat p=beats.get(i-1), c=beats.get(i), n=beats.get(i+1);
      // An unusable beat or a gap over 5 s breaks the alternation, so the next extremum starts a
      // new pair.
      if(!p.usable||!c.usable||!n.usable||c.at-p.at>5000||n.at-c.at>5000){lastType=0; continue;}
      int type=c.hr>p.hr&&c.hr>n.hr?1:(c.hr<p.hr&&c.hr<n.hr?-1:0);
      if(type==0)continue;
      // A swing counts only between a peak and a trough of opposite type found within 30 s of each
      // other.
      if(lastType!=0&&type!=lastType&&c.at-lastPeakTime<=30000){sum+=Math.abs(c.hr-lastPeak);count++;}
      lastPeak=c.hr; lastPeakTime=c.at; lastType=type;
    }
    // Returns 0 rather than NaN when no swing was found, which still lets hasBeats pass.
    return count==0?0:sum/count;
  }

  public static int boundedBreathingScore(double rsa, double ratio) {
    if(!finite(rsa)||rsa<0||!finite(ratio)||ratio<=0) return -1;
    // Score is round(min(ratio / 3, 1) × rsa × 10), clamped to 1–100; rsa 6 with ratio 1.5 gives
    // 0.5 × 60 = 30.
    return (int)Math.max(1, Math.min(100, Math.round(Math.min(ratio/3.0,1.0)*(rsa*10.0))));
  }
}
