/*
 * Tracks transfer progress and a rolling speed. Callers add to pendingBytes and doneBytes, call
 * sample periodically, and read speedText and getProgressText. start must run first to reset the
 * counters and seed the first timestamp.
 */
package app.ui;

import java.util.LinkedList;
import java.util.Locale;

public final class SpeedMeter {
    public long totalBytes=0; //总量
    public long doneBytes =0;
    public long pendingBytes=0; //待上报流量
    public LinkedList<Long> sampleBytes = new LinkedList<>(); //与时刻一一对应的各时间采样期间传输流量
    public LinkedList<Long> sampleTimes = new LinkedList<>(); //时间，比流量多1个，表示了第n-1到第n个流量采样点的时刻
    public String getProgressText(){
        // An empty total counts as complete; doneBytes is clamped to the total, so 512 of 2048
        // reads 25.0%.
        if (totalBytes==0)return "100%";
        if (doneBytes>totalBytes)doneBytes=totalBytes;
        return String.format(Locale.getDefault(),"%.1f%%",(doneBytes*100.0/totalBytes));
    }

    public String speedText;

    public void sample() {
        long now = System.currentTimeMillis();
        sampleBytes.addLast(pendingBytes);
        sampleTimes.addLast(now);
        pendingBytes = 0;
        // The time list keeps one more entry than the byte samples, so the span from the oldest
        // time to now covers exactly the summed samples.
        long timeSpace=now-sampleTimes.getFirst(); //采样间隔时间
        // A zero span, such as a sample in the same millisecond as start, returns before trimming
        // and keeps the old speedText.
        if (timeSpace==0)return; //防止除0
        long s=0;
        for (long b:sampleBytes){
            s+=b;
        }
        // For example, 3072 bytes over 1500 ms gives 2048 bytes per second, shown as 2.0k/s.
        double speed=(s*1.d)/(timeSpace/1000.d); //速度，字节/秒
        // Trimming after the computation leaves ten samples and eleven times between calls, so
        // each speed averages over up to eleven intervals.
        if (sampleBytes.size()>10) sampleBytes.removeFirst(); //与时间一样多
        if (sampleTimes.size()>11) sampleTimes.removeFirst();
        if (speed<1024){ //b/s
            // Below 1024 the raw double is printed, for example 512.0b/s.
            speedText=speed+"b/s";
        }else if (speed<1024*1024){
            speedText= String.format(Locale.getDefault(),"%.1fk/s",speed/1024);
        }else if (speed<1024*1024*1024){
            speedText= String.format(Locale.getDefault(),"%.1fm/s",speed/1024/1024);
        }else {
            speedText= String.format(Locale.getDefault(),"%.1fg/s",speed/1024/1024/1024);
        }
    }

    public void start(long byteCount){
        totalBytes = byteCount;
        doneBytes = 0;
        pendingBytes = 0;
        sampleBytes.clear();
        sampleTimes.clear();
        long now=System.currentTimeMillis();
        sampleTimes.addLast(now); //增加第一个时间节点
        speedText = "0b/s";
    }
}
