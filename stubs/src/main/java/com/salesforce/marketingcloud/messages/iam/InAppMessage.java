// Stand-in for the push SDK's in-app message (com.salesforce.marketingcloud, not served by any registry).
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessage {}
