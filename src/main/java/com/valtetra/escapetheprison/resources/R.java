package com.valtetra.escapetheprison.resources;

public final class R
{

	private R() { }

	public static final class xml
	{
		private xml() { }

		public static final int backup_rules = 2131755009;
		public static final int build_security_config = 2131755010;

	}

}
