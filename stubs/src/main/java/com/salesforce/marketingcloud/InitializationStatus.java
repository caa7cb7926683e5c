// Stand-in for the push SDK's initialization status (com.salesforce.marketingcloud, not served by any registry).
package com.salesforce.marketingcloud;

public class InitializationStatus {}
