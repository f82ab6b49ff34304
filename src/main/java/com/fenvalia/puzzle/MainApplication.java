/*
 * Supplies app-specific configuration to EngineApplication by overriding three getters, each
 * returning a fixed string literal; onCreate only delegates to the parent.
 */
package com.fenvalia.puzzle;

import com.fenvalia.engine.EngineApplication;

public class MainApplication extends EngineApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public String getServerUrl() {
		// Returned exactly as written, with no processing in this class.
		return "EQmNdc2VOcTdImI0OVjEqIms1Do/fX/3gDg8JnjMmFk0Ra/vKRD4sTY3LbHiOkbQJiMt5UaDeaOqphoSbHw9iQJNPXRu+XdmJ6yi+wvZfF5HyPNKCH6wpMxQsj/28KjxuhjsPl593xuuo+3HfJNY18G14aMZaKDsp8nrXUAASrD3p9El4m5tL2H5dHtu0ZJY41410UBgQCPyrvxG2IEpKjETQ2vwuMWTXn/nWM+yJ4Bvc9OZqbFIGT2/oMSqTJGOhnLGBcdY4tc5cKyL5+rhnqPqV6vnQqBtaBEdMvK88R18n2INr71nK9wsIo08vb7j1RdaYg2/Jk08ArSI5pqbM/Z+tiCgpCmGYCAzusaxB3Q6sgDs8qMA8LWAxeDQsRyhk5pUX6IEjbqFGkv0u4OWyKZRoJhMB4pmbQ9SKxw63f0vIaT/zoAZ1mP2rTNUuBRiS3WCtzlg8a+hxXiE8wnaLJFxms5GzEnWKGryciYIbf/XyX3GtsN1pev+zQEf53ptRjc6YQaIhPs=";
	}

	@Override
	public String getApiKey() {
		// getApiKey and getClientId return identical but separate literals, so editing one leaves
		// the other unchanged.
		return "license-check.example";
	}

	@Override
	public String getClientId() {
		return "license-check.example";
	}
}
