/*
 * Turns each raw BVP reading into beat-level results through native code. calcBvp passes the
 * reading, the clock and the running beat count to the native bvpCalculator, which fills a
 * parameter object, four domain structs and two byte buffers. On success it derives heart rate,
 * trims the buffers, and forwards them to addIBIHRVPackage when either buffer holds data.
 */
package com.prirono.bio2.greenhouse;

import com.prirono.bio2.core.G;

import java.util.Arrays;

public class BvpCalculator 
{
	
	  static {
		    System.loadLibrary("ibihrvcalc");
	    }

	  /**
	   * Beat count passed into each native call; calcBvp increments it only after a successful
	   * call.
	   */
	  public static  long m_beatCounter = 0;
	  /**
	   * Synchronized, so concurrent callers cannot interleave native calls with counter updates. A
	   * false native result returns a default bvpCalcResult and leaves the counter unchanged.
	   */
	  public static synchronized bvpCalcResult calcBvp(long bvp_raw_value, long actual_clock){
		  
		  bvpParameter p = new bvpParameter(bvp_raw_value, actual_clock, m_beatCounter);
		   
		  timeDomain timeDomainOutput = new timeDomain();
		  timeDomain frequencyDomainOutput = new timeDomain();
		  freqDomain hrvDomainOutput = new freqDomain();
		  freqDomain ibiDomainOutput = new freqDomain();
		  
		  byte [] upBuf = new byte[512];
		  byte [] upHrvBuf = new byte[1024];
		  
		  if(bvpCalculator(p, timeDomainOutput, frequencyDomainOutput, hrvDomainOutput,ibiDomainOutput, upBuf,  upHrvBuf) == false)
			  return new bvpCalcResult();
		  m_beatCounter++;
		  bvpCalcResult res = new bvpCalcResult();
		  
		  // 60000 divided by ibi_t1; for example, an ibi_t1 of 800 gives 75.
		  res.hr = (int)(60000L/p.ibi_t1);
		  res.ibi = p.ibi_t1;
		  res.rmssd = timeDomainOutput.RMSDD;
		  res.hf = (int)ibiDomainOutput.HFPercent;
		  res.lf = (int)ibiDomainOutput.LFPercent;
		  res.vlf = (int)ibiDomainOutput.VLFInPercent;
		  
		  // Copies only the byte count the native side reported; a zero length leaves the field
		  // null.
		  if (p.out_ibi_up_data_len > 0) res.ibi_up_data = Arrays.copyOf(upBuf, (int)p.out_ibi_up_data_len);
		  else res.ibi_up_data = null;
	
		  if (p.out_hrv_up_data_len> 0) res.hrv_up_data = Arrays.copyOf(upHrvBuf, (int)p.out_hrv_up_data_len);
		  else res.hrv_up_data = null;
		  if (p.out_ibi_up_data_len > 0 || p.out_hrv_up_data_len> 0) 
		  {   
			  p.ibi_hr = res.hr;
			  // The timestamp is current wall-clock milliseconds minus G.session_counter.
			  addIBIHRVPackage((long)(System.currentTimeMillis() - G.session_counter), p, timeDomainOutput, frequencyDomainOutput, hrvDomainOutput, ibiDomainOutput);
		  }
		  
		  return res;
	  }
	  
    public static native boolean startWebEngine();

	private static native boolean bvpCalculator( bvpParameter param, timeDomain timeDomainOutput, timeDomain frequencyDomainOutput, freqDomain hrvDomainOutput, freqDomain ibiDomainOutput, byte upBuf[], byte upHrvBuf[]);
	
	public static native boolean addRawPackage(long timestamp, int bvp_raw, int bvp_clear, int hr_live, int gsr_live,	int resp_value, int resp2_value, int bpheg_value,	int pressure1_value, int pressure2_value, int pressure3_value);
	public static native boolean addIBIHRVPackage(long tickNUmber, bvpParameter param, timeDomain timeDomainOutput, timeDomain frequencyDomainOutput, freqDomain hrvDomainOutput, freqDomain ibiDomainOutput);
	
}
