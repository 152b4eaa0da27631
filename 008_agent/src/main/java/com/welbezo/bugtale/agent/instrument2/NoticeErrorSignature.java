/*
 * Lists the eight noticeError argument lists: a String or Throwable, optionally followed by a Map
 * (M) and a boolean (Z). Each is paired with the descriptor the injected call uses.
 */
package com.welbezo.bugtale.agent.instrument2;

public enum NoticeErrorSignature
{
    /**
     * Map-less constants use the three-argument void form with returnsMap false. Map-taking ones
     * use the two-argument form returning Map with returnsMap true. takesFlag is true exactly for
     * the Z constants.
     */
    S("(Ljava/lang/String;)V",
            "(Ljava/lang/String;Ljava/util/Map;Z)V",
            false, false),
    SM("(Ljava/lang/String;Ljava/util/Map;)V",
            "(Ljava/lang/String;Ljava/util/Map;)Ljava/util/Map;",
            true, false),
    SZ("(Ljava/lang/String;Z)V",
            "(Ljava/lang/String;Ljava/util/Map;Z)V",
            false, true),
    SMZ("(Ljava/lang/String;Ljava/util/Map;Z)V",
            "(Ljava/lang/String;Ljava/util/Map;)Ljava/util/Map;",
            true, true),
    T("(Ljava/lang/Throwable;)V",
            "(Ljava/lang/Throwable;Ljava/util/Map;Z)V",
            false, false),
    TM("(Ljava/lang/Throwable;Ljava/util/Map;)V",
            "(Ljava/lang/Throwable;Ljava/util/Map;)Ljava/util/Map;",
            true, false),
    TZ("(Ljava/lang/Throwable;Z)V",
            "(Ljava/lang/Throwable;Ljava/util/Map;Z)V",
            false, true),
    TMZ("(Ljava/lang/Throwable;Ljava/util/Map;Z)V",
            "(Ljava/lang/Throwable;Ljava/util/Map;)Ljava/util/Map;",
            true, true);
    public final String noticeDescriptor;
    public final String hookDescriptor;
    public final boolean returnsMap;
    public final boolean takesFlag;

    private NoticeErrorSignature(final String noticeDescriptor, final String hookDescriptor,
            final boolean returnsMap, final boolean takesFlag)
    {
        this.noticeDescriptor = noticeDescriptor;
        this.hookDescriptor = hookDescriptor;
        this.returnsMap = returnsMap;
        this.takesFlag = takesFlag;
    }

    /**
     * Linear scan by exact string match; an unknown or null descriptor returns null, since
     * equals(null) is false.
     */
    public static NoticeErrorSignature fromDescriptor(final String descriptor)
    {
        NoticeErrorSignature[] values;

        values = values();
        for (final NoticeErrorSignature v : values)
        {
            if (v.noticeDescriptor.equals(descriptor))
            {
                return v;
            }
        }
        return null;
    }

}
