/*
 * Builds and parses the client's final SCRAM message, whose text has the form c=<base64 channel
 * binding>,r=<nonce>,p=<base64 proof>. One constructor builds the channel binding from a GS2
 * header and optional binding data. The other parses a string using the shared SCRAMMessage
 * helpers. The proof is supplied later through setProof, and the array getters and setProof work
 * on copies.
 */
package egr.generic.scram;

import egr.generic.Base64;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;

public final class ClientFinalMessage extends SCRAMMessage
{
	public ClientFinalMessage(GS2Header gs2Header, byte[] cbindData, String nonce)
	{
		// Flags 'n' and 'y' forbid binding data and 'p' requires it; any other flag value passes
		// this switch without a check.
		switch (gs2Header.getChannelBindingFlag())
		{
		case 'n':
		case 'y':
			if (cbindData != null)
				throw new IllegalArgumentException("cbind data not allowed for gs2-cbind-flags 'y' and 'n'");
			break;
		case 'p':
			if (cbindData == null)
				throw new NullArgumentException("cbindData");
			break;
		}
		
		if (nonce == null)
			throw new NullArgumentException("nonce");
		// This check runs after the switch, so an empty array is rejected even for flag 'p', which
		// requires data.
		if (cbindData != null && cbindData.length == 0)
			throw new IllegalArgumentException("empty cbind data");
		if (!isValidNonce(nonce))
			throw new IllegalArgumentException("invalid nonce");
		
		// The channel binding is the header text in UTF-8 followed by the raw binding data. For
		// example, header "p=tls-unique,," is 14 bytes, so with 4 data bytes the result is 18
		// bytes.
		byte[] gs2HeaderBytes = gs2Header.toString().getBytes(StandardCharsets.UTF_8);
		if (cbindData == null)
			m_channelBinding = gs2HeaderBytes;
		else
		{
			m_channelBinding = Arrays.copyOf(gs2HeaderBytes, gs2HeaderBytes.length + cbindData.length);
			System.arraycopy(cbindData, 0, m_channelBinding, gs2HeaderBytes.length, cbindData.length);
		}
		
		m_nonce = nonce;
	}
	
	public ClientFinalMessage(String value) throws ParseException
	{
		CharacterIterator it = new StringCharacterIterator(value);
			
		// Parsing follows a fixed order: c=, a comma, r= with the nonce, a comma, p= with the
		// proof, then end of input. Any trailing text raises a ParseException.
		char ch = accept(it, parse_channel_binding(it, it.current()), ',');
		
		m_nonce = parse_nonce(it, ch);
		
		if (parse_proof(it, accept(it, ',')) != CharacterIterator.DONE)
			throw Util.gNewParseException(it, "end-of-message expected");
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		appendWithoutProofTo(sb);
		
		sb.append(',');
		
		sb.append("p=");
		Base64.appendTo(sb, m_proof, Flags.empty());
		
		return sb.toString();
	}
	
	public byte[] getChannelBinding() { return m_channelBinding.clone(); }
	public String getNonce() { return m_nonce; }

	public byte[] getProof() { return m_proof != null ? m_proof.clone() : null; }
	public void setProof(byte[] value) { m_proof = value != null ? value.clone() : null; }
	
	/**
	 * Writes only the c= and r= parts, so the text can be produced before a proof exists; toString
	 * adds ",p=" after it.
	 */
	public StringBuilder appendWithoutProofTo(StringBuilder sb)
	{
		sb.append("c=");
		Base64.appendTo(sb, m_channelBinding, Flags.empty());
		
		sb.append(',');
		
		sb.append("r").append('=').append(m_nonce);
		
		return sb;
	}
	
	private char parse_channel_binding(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		ch = accept(it, ch, "c=");
		m_channelBinding = parse_base64(it, ch);
		
		return it.current();
	}
	
	private char parse_proof(CharacterIterator it, char ch) throws ParseException
	{
		assert it.current() == ch;
		
		ch = accept(it, ch, "p=");
		m_proof = parse_base64(it, ch);
		
		return it.current();
	}

	private byte[] m_channelBinding;
	private String m_nonce;
	private byte[] m_proof;
}
