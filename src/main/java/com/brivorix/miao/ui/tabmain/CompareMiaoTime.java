/*
 * Orders row maps newest first by their "time" string, parsed by SoftinfoUtil; rows with a missing
 * time, or whose times fail to parse, compare equal.
 */
package com.brivorix.miao.ui.tabmain;

import com.brivorix.miao.util.SoftinfoUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class CompareMiaoTime
  implements Comparator
{
  public int compareTime(Map<String, Object> first, Map<String, Object> second)
  {
    int result = 0;
    if ((first.get("time") == null) || (second.get("time") == null))
    {
      return 0;
    }
    try
    {
      Date firstDate = SoftinfoUtil.parseDateTime(first.get("time").toString());
      Date secondDate = SoftinfoUtil.parseDateTime(second.get("time").toString());
      // Example: a later first date gives -1, so it sorts ahead; equal dates give 0.
      if (firstDate.after(secondDate))
        result = -1;
      else if (firstDate.before(secondDate))
        result = 1;
    }
    catch (Exception e)
    {
    }
    return result;
  }

  @Override
  public int compare(Object first, Object second)
  {
    return compareTime((Map)first, (Map)second);
  }
}
