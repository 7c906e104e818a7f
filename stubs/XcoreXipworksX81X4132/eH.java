// Stand-in (stubs/) for the outside network library's firewall settings, wrapped by
// teltetix.Firewall. The Whois engine stand-in connects directly.
package XcoreXipworksX81X4132;

public class eH {
}
