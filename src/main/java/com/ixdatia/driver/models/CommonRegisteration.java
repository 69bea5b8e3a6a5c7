package com.ixdatia.driver.models;

/**
 * An id with its name; the name is what a spinner shows.
 */
public class CommonRegisteration
{
	private int id;
	private String name;

	public CommonRegisteration(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	@Override
	public String toString()
	{
		// Array adapters show toString, so this is the spinner's label.
		return name;
	}
}
