/* Part of the web stand-in (see WebProxy): one service that the program calls. */
package standin;

interface Service {
	/** Computes the answer to the call from its request and the data files, and replies. */
	void answer(Call call) throws Exception;
}
