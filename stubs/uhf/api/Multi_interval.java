package uhf.api;

/**
 * Stand-in for the UHF9 reader library's inventory timing: run time and interval, in ms.
 */
public class Multi_interval {
    public int com_type;
    public int work_time;
    public int interval;
}
