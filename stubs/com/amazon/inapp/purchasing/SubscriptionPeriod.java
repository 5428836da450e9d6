// Stand-in for the Amazon Appstore in-app purchasing SDK's SubscriptionPeriod
// (com.amazon.inapp.purchasing), which can't be had here: the dates a subscription runs. A null end
// date means the subscription is still running.
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod
{
    private final Date _startDate;
    private final Date _endDate;

    public SubscriptionPeriod(Date startDate, Date endDate)
    {
        _startDate = startDate;
        _endDate = endDate;
    }

    public Date getStartDate()
    {
        return _startDate;
    }

    public Date getEndDate()
    {
        return _endDate;
    }
}
