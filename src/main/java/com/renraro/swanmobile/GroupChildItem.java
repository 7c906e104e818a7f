package com.renraro.swanmobile;

/**
 * A member row of the group screen: name and phone number.
 */
public class GroupChildItem
{
	private String name;
	private String phone;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
}
