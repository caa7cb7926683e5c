// Stand-in for the push SDK's notification message (com.salesforce.marketingcloud, not served by any registry).
package com.salesforce.marketingcloud.notifications;

public class NotificationMessage {}
