/*
 * Receives what an NTRIPClient gets from its caster: every chunk of received bytes, the status line
 * that accepted the request, information and errors.
 */
package nl.zendefen.core.gps.ntrip;

public interface NTRIPResponseListener
{
	void OnNTRIPMessage(byte[] message);

	void OnNTRIPError(String errorMessage);

	void OnNTRIPInfo(String info);

	void OnNTRIPConnect(String connectMessage);
}
