/*
 * Polls the cumulative received-byte counter of one Android UID once a second and reports the rate
 * as short text such as "2kbps". start schedules a Timer task that passes getCurrentSpeed through
 * bitToReadable and hands the text to the listener on the Timer's background thread, and stop
 * cancels that timer. TrafficWindow keeps the last few cumulative readings in a ring buffer and
 * tells whether the latest one is recent enough to compare against.
 */
package tw.org.taltalix.mmss.cproject.netapi;

import android.net.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

public class NetSpeedDetector{
	public interface OnSpeedTickListener{
		public void onTick(String readable);
	}
	
	public NetSpeedDetector(OnSpeedTickListener l){
		mListener=l;
	}
	
	/**
	 * start must run before stop, since mTimer is assigned only here.
	 */
	public NetSpeedDetector start(){
		mTimer=new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run(){
				mListener.onTick(bitToReadable(getCurrentSpeed()));
			}
		}, 0, DETECT_PERIOD);
		return this;
	}
	
	public void stop(){
		mTimer.cancel();
	}
	
	private OnSpeedTickListener mListener;
	private Timer mTimer;
	private TrafficWindow mReceivedBytesWindow;
	
	private static int DETECT_PERIOD=1000;
	
	/**
	 * The received speed in bits per second since the last call.
	 */
	public long getCurrentSpeed(){
		if(mReceivedBytesWindow==null){
			mReceivedBytesWindow=new TrafficWindow(DETECT_PERIOD);
		}
		
		// Received bytes of UID 1013 (media server), in bits
		long rx=TrafficStats.getUidRxBytes(1013)*8;
		long rxSpeed;
		// With readings 8000, 16000, 24000 and 32000 bits in the window and rx at 40000, the
		// window mean is 20000, so the result is 20000 bits per second; the one-second period
		// makes the divisor 1.0.
		if(mReceivedBytesWindow.isValid()){
			rxSpeed=(long)((rx-mReceivedBytesWindow.getWindowedTraffic())/(DETECT_PERIOD/1000.0));
		}else{
			// After a gap longer than two periods, the rate comes from the elapsed time instead,
			// and the stale readings are wiped so they do not skew later means.
			rxSpeed=mReceivedBytesWindow.getInvalidSpeed(rx);
			mReceivedBytesWindow.clear();
		}
		mReceivedBytesWindow.push(rx);
		
		return rxSpeed;
	}
	
	private String bitToReadable(final long bits){
		// Values are in bits: 500 gives "0."+(5000/1024), that is "0.4kbps"; 2048 gives "2kbps";
		// 3000000 gives "2Mbps", because every step uses integer division.
		return bits < 100	? "0kbps"
			 : bits < 1024	? "0."+(bits*10/1024)+"kbps"
			 : bits < 1024*1024
			 ? (bits/1024)+"kbps"
			 : bits < 1024*1024*1024
			 ? (bits/(1024*1024))+"Mbps"
			 :(bits/(1024*1024*1024))+"Gbps";
	}
	
	public static class TrafficWindow{
		private static final int WINDOW_SIZE=4000;
		
		private int mIndex;
		private int mTicks;
		private long[] mTraffics;
		private long mValidInterval;
		private long mLastStamp;
		
		public TrafficWindow(long tickInterval){
			// With a 1000 ms tick this gives ceil(4000/1000) = 4 slots, and a reading counts as
			// recent for 2000 ms.
			mTicks=(int)Math.ceil((double)WINDOW_SIZE/tickInterval);
			mTraffics=new long[mTicks];
			mValidInterval=2*tickInterval;
			clear();
			mIndex=0;
		}
		
		public long getWindowedTraffic(){
			long ret=0;
			long acc=0;
			long ticks=0;
			for(int i=0;i<mTicks;++i){
				// Slots holding -1 have not been filled since the last clear and are left out of
				// the mean; with no filled slot the mean is 0.
				if(mTraffics[i]>=0){
					acc+=mTraffics[i];
					ticks++;
				}
			}
			if(ticks!=0){
				ret=acc/ticks;
			}
			return ret;
		}
		
		public void push(long traffic){
			mTraffics[mIndex]=traffic;
			mIndex=(mIndex==mTicks-1?0:mIndex+1);
			mLastStamp=System.currentTimeMillis();
		}
		
		public boolean isValid(){
			return System.currentTimeMillis()-mLastStamp < mValidInterval;
		}
		
		public long getInvalidSpeed(long current){
			// Before any push, mLastStamp is 0 and the speed is 0; otherwise the elapsed time is
			// cut to whole seconds, so a last push 3500 ms ago divides by 3.
			return mLastStamp>0
				&& System.currentTimeMillis()!=mLastStamp
				? (current-getWindowedTraffic())
				  /((System.currentTimeMillis()-mLastStamp)/1000)
				: 0;
		}
		
		public void clear(){
			for(int i=0;i<mTicks;++i){
				mTraffics[i]=-1;
			}
		}
	}
}
