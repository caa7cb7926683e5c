// Stand-in for the push SDK's registration (com.salesforce.marketingcloud, not served by any registry).
package com.salesforce.marketingcloud.registration;

public class Registration {}
