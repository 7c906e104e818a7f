package com.renraro.swanmobile;

/**
 * An archived alarm entry as the archived alarm response delivers it.
 */
public class Archived_Data
{
}
