package uhf.api;

/**
 * Stand-in for the UHF9 reader library's inventory request: query_total rounds, 0 until stopped.
 */
public class Multi_query_epc {
    public int query_total;
}
