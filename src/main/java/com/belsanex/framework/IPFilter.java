/*
 * Parses a comma-separated list of IPv4 rules into matchers and tests addresses against them. A
 * rule is "*" for any address, "a-b" for an inclusive range, "a/mask" for a dotted mask, "a/n" for
 * a prefix length, or a single address. isFiltered returns true on the first matching rule. When
 * there are no rules and emptyToMatchAll is set, it returns true without parsing the address.
 */
package com.belsanex.framework;

import com.belsanex.util.StringHelper;

import java.util.ArrayList;

public class IPFilter {
	private IPMatcher[] patterns;
	private boolean emptyToMatchAll;
	
	public static interface IPMatcher {
		public boolean match(long ip);
	}
	
	public static class IPAnyMatcher implements IPMatcher {
		public boolean match(long ip) {
			return true;
		}
	}
	
	public static class IPRangeMatcher implements IPMatcher {
		public long fromIP;
		public long toIP;
		public IPRangeMatcher(long from, long to) {
			if (from <= to) {
				this.fromIP = from;
				this.toIP = to;
			}else {
				this.fromIP = to;
				this.toIP = from;
				
			}
		}
		@Override
		public boolean match(long ip) {
			if (ip >= this.fromIP && ip <= this.toIP) {
				return true;
			}
			
			return false;
		}
	}

	public static class IPMaskMatcher implements IPMatcher {
		public long ip;
		public long mask;
		public IPMaskMatcher(long ip, long mask) {
			this.ip = ip;
			this.mask = mask;
		}
		@Override
		public boolean match(long ip) {
			// The stored network is already masked by parseRule, so a plain compare of the masked
			// address is enough.
			if ((ip & this.mask) == this.ip) {
				return true;
			}
			
			return false;
		}
	}
	
	public IPFilter() {
		
	}
	
	public IPFilter(String rule, boolean emptyToMatchAll) {
		this.parseRule(rule, emptyToMatchAll);
	}
	
	public void parseRule(String rule, boolean emptyToMatchAll) {
		// Patterns are cleared first, so parsing again never keeps rules from an earlier call.
		this.patterns = null;
		String[] rules = StringHelper.splitAndTrim(rule, ",");
		if (rules != null && rules.length > 0) {
			ArrayList<IPMatcher> list = new ArrayList<IPMatcher>();
			for (String r : rules) {
				if (r == null || r.length() == 0) {
					continue;
				}
				try {
					if (r.equals("*")) {
						list.add(new IPAnyMatcher());
					} else if (r.contains("-")) {
						String[] ips = StringHelper.splitAndTrim(r, "\\-");
						long fromIP = StringHelper.parseIPv4(ips[0]);
						long toIP = StringHelper.parseIPv4(ips[1]);
						list.add(new IPRangeMatcher(fromIP, toIP));
					} else if (r.contains("/")) {
						String[] ips = StringHelper.splitAndTrim(r, "\\/");
						long fromIP = StringHelper.parseIPv4(ips[0]);
						if (ips[1].contains(".")) { // xxx.xxx/255.0.0.0
							long toIP = StringHelper.parseIPv4(ips[1]);
							fromIP = fromIP & toIP; // 规范化.							
							list.add(new IPMaskMatcher(fromIP, toIP));
						} else {
							long toIP = StringHelper.parseInt(ips[1]);
							// A prefix length of 0 matches every address.
							if (toIP == 0) {
								list.add(new IPAnyMatcher()); // 全部匹配
							} else {
								if (toIP > 32) {
									toIP = 32;
								}
								toIP = (1L << (32-(int)toIP));
								fromIP = (fromIP / toIP) * toIP;
								list.add(new IPRangeMatcher(fromIP, fromIP + toIP - 1));
							}
						}
					} else {
						long fromIP = StringHelper.parseIPv4(r);
						long toIP = fromIP;
						list.add(new IPRangeMatcher(fromIP, toIP));
					}
				}catch(Exception ex) {
					// After a bad rule, patterns stays null and emptyToMatchAll is false, so
					// isFiltered matches no address.
					this.emptyToMatchAll = false;
					throw new IllegalArgumentException("Invalid IP rule: " + r, ex);
				}
			}
			
			
			// If every entry was blank, patterns stays null and emptyToMatchAll alone decides the
			// result.
			if (list.size() > 0) {
				this.patterns = list.toArray(new IPMatcher[0]);
			}
		}
		
		this.emptyToMatchAll = emptyToMatchAll;
			
	}
	
	public boolean isFiltered(String ipAddress) throws IllegalArgumentException {
		if ((this.patterns == null || this.patterns.length == 0) && this.emptyToMatchAll) { //如果没有规则配置默认允许访问
			return true;
		}else {
			long ip = StringHelper.parseIPv4(ipAddress);
			if (this.patterns != null) {
				for (IPMatcher m : this.patterns) {
					if (m.match(ip)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
