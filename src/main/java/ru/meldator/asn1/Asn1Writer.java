/*
 * Encodes ASN.1 values as identifier-length-content elements onto a DerWriter. A small state
 * machine makes the identifier, length and content go out in that order, and makes each element
 * finish before the next begins. Every public write method checks its tag and then calls an
 * internal method. That method builds the content bytes, writes the identifier and length through
 * internalWriteIdentifier and internalWriteLength, writes the content, and ends with
 * internalCloseElement, which counts the element. Nested elements go through a child Asn1Writer
 * returned by writeConstructed, and large strings through returned OutputStreams. While either is
 * open, the parent sits mid-element and refuses other writes; closing the child or stream writes
 * the length or end marker into the parent and completes the element there.
 */
package ru.meldator.asn1;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.ObjectIdentifier;

/**
 * One instance writes a flat run of sibling elements. The top-level instance accepts any number of
 * them, while instances from writeConstructed are bound to the child count range given there.
 */
@ExcludeObfuscation
public class Asn1Writer implements Closeable, Flushable {
	
	/**
	 * Position within the current element. Writes move EXPECTING_IDENTIFIER to EXPECTING_LENGTH to
	 * EXPECTING_CONTENT, and internalCloseElement returns to EXPECTING_IDENTIFIER. CONTENT marks
	 * content already written outside the length step, by writeElement or by an open
	 * indefinite-length child.
	 */
	enum State {
		EXPECTING_IDENTIFIER,
		EXPECTING_LENGTH,
		EXPECTING_CONTENT,
		CONTENT,
		/**
		 * Terminal state reached by close; after it every write throws, because
		 * internalWriteIdentifier requires EXPECTING_IDENTIFIER.
		 */
		CLOSED
	}
	
	/**
	 * Target of all bytes. For a child writer this is a DerWriter whose close hands the finished
	 * element back to the parent.
	 */
	private final DerWriter stream;
	/**
	 * Whether close also closes stream. It is false for the public constructor, so the caller's
	 * OutputStream stays open, and true for children, whose stream close is what completes the
	 * parent element.
	 */
	private final boolean manageStream;
	private State state;
	/**
	 * Count of completed elements, raised only by internalCloseElement.
	 */
	private int numberOfElements;
	/**
	 * Lower bound, checked only when close runs from EXPECTING_IDENTIFIER.
	 */
	private final int minimumNumberOfElements;
	/**
	 * Upper bound. Reaching it in internalCloseElement closes the writer at once; the top-level
	 * default of Integer.MAX_VALUE leaves that to the caller.
	 */
	private final int maximumNumberOfElements;
	
	/**
	 * Wraps a caller-supplied stream with no limit on the number of top-level elements; close
	 * flushes it but does not close it.
	 */
	public Asn1Writer(OutputStream stream) {
		this(new DerWriter(stream, false), false, 0, Integer.MAX_VALUE);
	}
	
	/**
	 * Shared by the public constructor and internalWriteConstructed. Rejects a null stream and
	 * bounds that are negative or inverted, such as a minimum of 3 with a maximum of 2.
	 */
	private Asn1Writer(DerWriter stream, boolean manageStream, int minimumNumberOfElements, int maximumNumberOfElements) {
		if (stream == null) {
			throw new IllegalArgumentException("{stream} is null");
		}
		if (minimumNumberOfElements < 0) {
			throw new IllegalArgumentException("{minimumNumberOfElements} is negative");
		}
		if (maximumNumberOfElements < minimumNumberOfElements) {
			throw new IllegalArgumentException("{maximumNumberOfElements} is less than {minimumNumberOfElements}");
		}
		this.stream = stream;
		this.manageStream = manageStream;
		state = State.EXPECTING_IDENTIFIER;
		this.minimumNumberOfElements = minimumNumberOfElements;
		this.maximumNumberOfElements = maximumNumberOfElements;
	}
	
	/**
	 * Registration is on this writer's own DerWriter, which for a definite-length child is a
	 * separate writer over a memory buffer, not the parent's.
	 */
	public void addListener(OutputStream listener) {
		if (listener == null) {
			throw new IllegalArgumentException("{listener} is null");
		}
		stream.addListener(listener);
	}
	
	public void removeListener(OutputStream listener) {
		if (listener == null) {
			throw new IllegalArgumentException("{listener} is null");
		}
		stream.removeListener(listener);
	}
	
	/**
	 * Legal only between elements. If an element or child is still open, the state is not
	 * EXPECTING_IDENTIFIER, and an Asn1Exception naming the state is thrown while the writer stays
	 * open.
	 */
	@Override
	public void close() throws IOException {
		if (state == State.EXPECTING_IDENTIFIER) {
			// The state becomes CLOSED before the minimum check, so a close that fails for too few
			// elements still leaves the writer closed, and a later close does nothing.
			state = State.CLOSED;
			if (numberOfElements < minimumNumberOfElements) {
				throw new Asn1Exception("number of elements written into this stream is less than expected");
			}
			stream.flush();
			if (manageStream) {
				// For a child writer this close is what writes the buffered length and bytes, or
				// the end marker, into the parent.
				stream.close();
			}
		} else if (state == State.CLOSED) {
			// do nothing
		} else {
			throw new Asn1Exception(state.toString());
		}
	}
	
	/**
	 * Flushes only this writer's DerWriter; buffered child bytes reach the parent only when the
	 * buffer's close runs.
	 */
	@Override
	public void flush() throws IOException {
		stream.flush();
	}
	
	/**
	 * Only null is rejected for tag objects; their type, encoding and number are used as given.
	 */
	private void checkTag(Asn1Tag tag) {
		if (tag == null) {
			throw new IllegalArgumentException("{tag} is null");
		}
	}
	
	/**
	 * Validates tag parts passed separately; numbers run from 0 to Asn1Tag.MAX_NUMBER inclusive.
	 */
	private void checkTag(Asn1Tag.Type tagType, Asn1Tag.Encoding tagEncoding, int tagNumber) {
		if (tagType == null) {
			throw new IllegalArgumentException("{tagType} is null");
		}
		if (tagEncoding == null) {
			throw new IllegalArgumentException("{tagEncoding} is null");
		}
		if (tagNumber < 0) {
			throw new IllegalArgumentException("{tagNumber} is negative");
		}
		if (tagNumber > Asn1Tag.MAX_NUMBER) {
			throw new IllegalArgumentException("{tagNumber} is greater than the maximum supported value");
		}
	}
	
	/**
	 * First step of every element: requires that no element is in progress, then writes the
	 * identifier octets.
	 */
	private void internalWriteIdentifier(Asn1Tag.Type tagType, Asn1Tag.Encoding tagEncoding, int tagNumber) throws IOException {
		if (state != State.EXPECTING_IDENTIFIER) {
			throw new Asn1Exception(state.toString());
		}
		stream.writeIdentifier(tagType, tagEncoding, tagNumber);
		state = State.EXPECTING_LENGTH;
	}
	
	/**
	 * Second step. Indefinite-length elements pass -1 here, which is handed to
	 * DerWriter.writeLength like any other value.
	 */
	private void internalWriteLength(long length) throws IOException {
		if (state != State.EXPECTING_LENGTH) {
			throw new Asn1Exception(state.toString());
		}
		stream.writeLength(length);
		state = State.EXPECTING_CONTENT;
	}
	
	/**
	 * Final step. It accepts both EXPECTING_CONTENT, meaning content was written after the length,
	 * and CONTENT. It counts the element and, when the count hits the maximum, closes this writer,
	 * which for a child also completes the parent's element. For example, a child from
	 * writeConstructed(tag, 2) closes itself right after its second element.
	 */
	private void internalCloseElement() throws IOException {
		if (state != State.EXPECTING_CONTENT && state != State.CONTENT) {
			throw new Asn1Exception(state.toString());
		}
		state = State.EXPECTING_IDENTIFIER;
		++numberOfElements;
		// Equality is enough: the count grows by one per element, and after close every further
		// write throws, so the count never passes the maximum.
		if (numberOfElements == maximumNumberOfElements) {
			close();
		}
	}
	
	/**
	 * Copies already encoded bytes as one whole element without parsing them, so their correctness
	 * rests on the caller; they count as exactly one element.
	 */
	public void writeElement(byte[] element) throws IOException {
		if (element == null) {
			throw new IllegalArgumentException("{element} is null");
		}
		internalWriteElement(element, 0, element.length);
	}
	
	private void internalWriteElement(byte[] element, int offset, int length) throws IOException {
		if (element == null) {
			throw new IllegalArgumentException("{element} is null");
		}
		// Rejects negative values and ranges past the array end; for example, a 10-byte array with
		// offset 8 and length 3 fails.
		if (offset < 0 || length < 0 || element.length < offset + length) {
			throw new IllegalArgumentException("invalid combination of the {element}.length, {offset} and {length}");
		}
		if (state != State.EXPECTING_IDENTIFIER) {
			throw new Asn1Exception(state.toString());
		}
		stream.write(element, offset, length);
		// The bytes skip the identifier and length steps, so the state jumps straight to CONTENT,
		// which internalCloseElement accepts.
		state = State.CONTENT;
		internalCloseElement();
	}
	
	/**
	 * Writes raw content under any tag, keeping the tag's own encoding bit; the bytes are not
	 * checked against it.
	 */
	public void writeContent(Asn1Tag tag, byte[] content) throws IOException {
		checkTag(tag);
		if (content == null) {
			throw new IllegalArgumentException("{content} is null");
		}
		internalWriteContent(tag, content, 0, content.length);
	}
	
	private void internalWriteContent(Asn1Tag tag, byte[] content, int offset, int length) throws IOException {
		if (content == null) {
			throw new IllegalArgumentException("{content} is null");
		}
		if (offset < 0 || length < 0 || content.length < offset + length) {
			throw new IllegalArgumentException("invalid combination of the {content}.length, {offset} and {length}");
		}
		internalWriteIdentifier(tag.getType(), tag.getEncoding(), tag.getNumber());
		// The length written is the requested slice length, not the array length.
		internalWriteLength(length);
		stream.write(content, offset, length);
		internalCloseElement();
	}
	
	/**
	 * UNIVERSAL 1 is BOOLEAN.
	 */
	public void writeBoolean(boolean value) throws IOException {
		internalWriteBoolean(Asn1Tag.Type.UNIVERSAL, 1, value);
	}
	
	public void writeBoolean(Asn1Tag tag, boolean value) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("BOOLEAN value encoding should be PRIMITIVE");
		}
		internalWriteBoolean(tag.getType(), tag.getNumber(), value);
	}
	
	public void writeBoolean(Asn1Tag.Type tagType, int tagNumber, boolean value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteBoolean(tagType, tagNumber, value);
	}
	
	/**
	 * Content is one byte, 0xFF for true and 0x00 for false, the values DER requires.
	 */
	private void internalWriteBoolean(Asn1Tag.Type tagType, int tagNumber, boolean value) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(1);
		stream.write(value ? 255 : 0);
		internalCloseElement();
	}
	
	/**
	 * UNIVERSAL 2 is INTEGER.
	 */
	public void writeInteger(int value) throws IOException {
		internalWriteInteger(Asn1Tag.Type.UNIVERSAL, 2, value);
	}
	
	public void writeInteger(Asn1Tag tag, int value) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("INTEGER value encoding should be PRIMITIVE");
		}
		internalWriteInteger(tag.getType(), tag.getNumber(), value);
	}
	
	public void writeInteger(Asn1Tag.Type tagType, int tagNumber, int value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteInteger(tagType, tagNumber, value);
	}
	
	/**
	 * Produces the shortest two's-complement form by trimming leading bytes that only repeat the
	 * sign, all before the identifier is written.
	 */
	private void internalWriteInteger(Asn1Tag.Type tagType, int tagNumber, int value) throws IOException{
		final byte[] buffer = new byte[] {
			(byte)(value >> 24),
			(byte)(value >>> 16),
			(byte)(value >>> 8),
			(byte)value
		};
		int start;
		// Zero still needs one content byte, 00.
		if (value == 0) {
			start = buffer.length - 1;
		} else if (value > 0) {
			start = 0;
			while (buffer[start] == 0) {
				++start;
			}
			if ((buffer[start] & 0x80) == 0x80) {
				--start;
			}
		} else {
			// For negative values, skip 0xff bytes but stop at the last byte, then step back if
			// the kept byte's high bit is clear. For example, -129 is ff ff ff 7f, so start goes 3
			// then 2 and the content is ff 7f; -1 stops at start 3 and keeps the single byte ff. A
			// start of 0 is never decremented, since a negative int's top byte has its high bit
			// set.
			start = 0;
			while ((start < buffer.length - 1) && (buffer[start] == (byte)0xff)) {
				++start;
			}
			if ((buffer[start] & 0x80) != 0x80) {
				--start;
			}
		}
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(buffer.length - start);
		stream.write(buffer, start, buffer.length - start);
		internalCloseElement();
	}
	
	/**
	 * Uses the same INTEGER tag as writeInteger.
	 */
	public void writeBigInteger(BigInteger value) throws IOException {
		internalWriteBigInteger(Asn1Tag.Type.UNIVERSAL, 2, value);
	}
	
	public void writeBigInteger(Asn1Tag tag, BigInteger value) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("INTEGER value encoding should be PRIMITIVE");
		}
		internalWriteBigInteger(tag.getType(), tag.getNumber(), value);
	}
	
	public void writeBigInteger(Asn1Tag.Type tagType, int tagNumber, BigInteger value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteBigInteger(tagType, tagNumber, value);
	}
	
	private void internalWriteBigInteger(Asn1Tag.Type tagType, int tagNumber, BigInteger value) throws IOException {
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		// BigInteger.toByteArray already returns the minimal two's-complement bytes, with at least
		// one byte even for zero.
		final byte[] buffer = value.toByteArray();
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(buffer.length);
		stream.write(buffer);
		internalCloseElement();
	}
	
	/**
	 * UNIVERSAL 3 is BIT STRING; unusedBits counts the padding bits at the low end of the last
	 * byte.
	 */
	public void writeBitString(int unusedBits, byte[] value) throws IOException {
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		internalWriteBitString(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 3, unusedBits, value, 0, value.length);
	}
	
	/**
	 * Null and range checks for this overload happen only inside internalWriteBitString.
	 */
	public void writeBitString(int unusedBits, byte[] value, int offset, int length) throws IOException {
		internalWriteBitString(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 3, unusedBits, value, offset, length);
	}
	
	/**
	 * The tag's encoding decides between one primitive element and a constructed wrapper around a
	 * single primitive segment.
	 */
	public void writeBitString(Asn1Tag tag, int unusedBits, byte[] value) throws IOException {
		checkTag(tag);
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		internalWriteBitString(tag.getType(), tag.getEncoding(), tag.getNumber(), unusedBits, value, 0, value.length);
	}
	
	public void writeBitString(Asn1Tag tag, int unusedBits, byte[] value, int offset, int length) throws IOException {
		checkTag(tag);
		internalWriteBitString(tag.getType(), tag.getEncoding(), tag.getNumber(), unusedBits, value, offset, length);
	}
	
	/**
	 * Overloads taking a tag type always use PRIMITIVE encoding.
	 */
	public void writeBitString(Asn1Tag.Type tagType, int tagNumber, int unusedBits, byte[] value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		internalWriteBitString(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber, unusedBits, value, 0, value.length);
	}
	
	public void writeBitString(Asn1Tag.Type tagType, int tagNumber, int unusedBits, byte[] value, int offset, int length) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteBitString(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber, unusedBits, value, offset, length);
	}
	
	/**
	 * Validates unusedBits in the range 0 to 7 and the slice, then dispatches on the encoding; the
	 * AssertionError covers any encoding other than the two handled.
	 */
	private void internalWriteBitString(Asn1Tag.Type tagType, Asn1Tag.Encoding tagEncoding, int tagNumber, int unusedBits, byte[] value, int offset, int length) throws IOException {
		if (unusedBits < 0 || unusedBits > 7) {
			throw new IllegalArgumentException(String.format("invalid value of {unusedBits}: %s", unusedBits));
		}
		if (value == null) {
			throw new IllegalArgumentException("{buffer} is null");
		}
		if (offset < 0 || length < 0 || value.length < offset + length) {
			throw new IllegalArgumentException("invalid combination of the {value}.length, {offset} and {length}");
		}
		if (tagEncoding == Asn1Tag.Encoding.PRIMITIVE) {
			internalWritePrimitiveBitString(tagType, tagNumber, unusedBits, value, offset, length);
		} else if (tagEncoding == Asn1Tag.Encoding.CONSTRUCTED) {
			internalWriteConstructedBitString(tagType, tagNumber, unusedBits, value, offset, length);
		} else {
			throw new AssertionError(tagEncoding);
		}
	}
	
	/**
	 * Returns a stream that buffers the bits in memory. The primitive identifier is written now,
	 * and the length and content only when the stream is closed, so nothing else may be written to
	 * this writer until then.
	 */
	public OutputStream writeBitStringAsStream() throws IOException {
		return internalStreamBitString(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 3, false);
	}
	
	/**
	 * true selects a constructed tag with indefinite length; false selects a primitive tag.
	 */
	public OutputStream writeBitStringAsStream(boolean allowIndefiniteLength) throws IOException {
		return internalStreamBitString(Asn1Tag.Type.UNIVERSAL, allowIndefiniteLength ? Asn1Tag.Encoding.CONSTRUCTED : Asn1Tag.Encoding.PRIMITIVE, 3, allowIndefiniteLength);
	}
	
	/**
	 * Uses definite length; a constructed tag here gives a constructed definite-length element
	 * built in a buffer.
	 */
	public OutputStream writeBitStringAsStream(Asn1Tag tag) throws IOException {
		checkTag(tag);
		return internalStreamBitString(tag.getType(), tag.getEncoding(), tag.getNumber(), false);
	}
	
	/**
	 * Indefinite length exists only in constructed form, so a primitive tag with true is rejected
	 * before anything is written.
	 */
	public OutputStream writeBitStringAsStream(Asn1Tag tag, boolean allowIndefiniteLength) throws IOException {
		checkTag(tag);
		if ((tag.getEncoding() == Asn1Tag.Encoding.PRIMITIVE) && allowIndefiniteLength) {
			throw new IllegalArgumentException("BIT STRING value encoding should be CONSTRUCTED when using indefinite length mode");
		}
		return internalStreamBitString(tag.getType(), tag.getEncoding(), tag.getNumber(), allowIndefiniteLength);
	}
	
	public OutputStream writeBitStringAsStream(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		return internalStreamBitString(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber, false);
	}
	
	public OutputStream writeBitStringAsStream(Asn1Tag.Type tagType, int tagNumber, boolean allowIndefiniteLength) throws IOException {
		checkTag(tagType, allowIndefiniteLength ? Asn1Tag.Encoding.CONSTRUCTED : Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		return internalStreamBitString(tagType, allowIndefiniteLength ? Asn1Tag.Encoding.CONSTRUCTED : Asn1Tag.Encoding.PRIMITIVE, tagNumber, allowIndefiniteLength);
	}
	
	/**
	 * Three shapes: primitive with definite length, constructed with definite length, and
	 * constructed with indefinite length. The public overloads never combine PRIMITIVE with true,
	 * which the first AssertionError guards.
	 */
	private OutputStream internalStreamBitString(Asn1Tag.Type tagType, Asn1Tag.Encoding tagEncoding, int tagNumber, boolean allowIndefiniteLength) throws IOException {
		if (tagEncoding == Asn1Tag.Encoding.PRIMITIVE) {
			if (allowIndefiniteLength) {
				throw new AssertionError(allowIndefiniteLength);
			}
			return internalStreamPrimitiveBitString(tagType, tagNumber);
		} else if (tagEncoding == Asn1Tag.Encoding.CONSTRUCTED) {
			if (allowIndefiniteLength) {
				return internalStreamConstructedIndefiniteBitString(tagType, tagNumber);
			} else {
				return internalStreamConstructedDefiniteBitString(tagType, tagNumber);
			}
		} else {
			throw new AssertionError(tagEncoding);
		}
	}
	
	/**
	 * Content is the unused-bits byte followed by the data, so the length is length + 1; an empty
	 * value gives the content 00 alone.
	 */
	private void internalWritePrimitiveBitString(Asn1Tag.Type tagType, int tagNumber, int unusedBits, byte[] value, int offset, int length) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(length + 1);
		stream.write(unusedBits);
		// All bytes but the last go out unchanged.
		if (length > 1) {
			stream.write(value, offset, length - 1);
		}
		// Since << binds tighter than &, the last byte is masked with 0xff << unusedBits, which
		// clears the padding bits. For example, unusedBits 3 gives mask 0x7f8, so a last byte of
		// 0x5f yields 0x58.
		if (length > 0) {
			int lastByte = value[offset + length - 1];
			stream.write(lastByte & 0xff << unusedBits);
		}
		internalCloseElement();
	}
	
	/**
	 * Constructed form for a value known up front, so the whole element is written in one call.
	 */
	private void internalWriteConstructedBitString(Asn1Tag.Type tagType, int tagNumber, int unusedBits, byte[] value, int offset, int length) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		// the value is written as a single primitive BIT STRING segment
		int contentLength = length + 1 + DerWriter.identifierSize(3);
		internalWriteLength(contentLength + DerWriter.lengthSize(length + 1));
		// The inner segment is written straight to stream, bypassing the state steps, since the
		// outer element is already in EXPECTING_CONTENT.
		stream.writeIdentifier(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 3);
		stream.writeLength(length + 1);
		stream.write(unusedBits);
		if (length > 1) {
			stream.write(value, offset, length - 1);
		}
		if (length > 0) {
			int lastByte = value[offset + length - 1];
			stream.write(lastByte & 0xff << unusedBits);
		}
		internalCloseElement();
	}
	
	/**
	 * Primitive form needs its length before the content, so the returned stream collects every
	 * byte in memory.
	 */
	private OutputStream internalStreamPrimitiveBitString(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		return new ByteArrayOutputStream() {
			private boolean closed;

			// Writes the length, a zero unused-bits byte and the collected bytes, then completes
			// the element; this stream therefore always yields whole bytes.
			public void close() throws IOException {
				// A second close does nothing, as Closeable asks.
				if (closed) {
					return;
				}
				closed = true;
				final byte[] value = toByteArray();
				internalWriteLength(value.length + 1);
				stream.write(0);
				stream.write(value);
				internalCloseElement();
			}
		};
	}
	
	/**
	 * What the returned PrimitiveBitStringWriter produces lands in a memory buffer. Once that
	 * buffer is closed, its size becomes the outer length and its bytes the content, and the
	 * element is completed.
	 */
	private OutputStream internalStreamConstructedDefiniteBitString(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		return new PrimitiveBitStringWriter(new DerWriter(new ByteArrayOutputStream(1024) {
			private boolean closed;

			public void close() throws IOException {
				// A second close does nothing, as Closeable asks.
				if (closed) {
					return;
				}
				closed = true;
				final byte value[] = toByteArray();
				// The identifier was written when the stream was opened, so this writer stays in
				// EXPECTING_LENGTH until this call.
				internalWriteLength(value.length);
				stream.write(value);
				internalCloseElement();
			}
		}, true));
	}
	
	/**
	 * Indefinite form writes the identifier and the -1 length at once, so segments go straight to
	 * the parent stream as they are produced, without buffering.
	 */
	private OutputStream internalStreamConstructedIndefiniteBitString(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		internalWriteLength(-1);
		return new PrimitiveBitStringWriter(stream) {
			private boolean closed;

			public void close() throws IOException {
				// A second close does nothing, as Closeable asks.
				if (closed) {
					return;
				}
				closed = true;
				// finish(true) runs on the PrimitiveBitStringWriter before the two zero
				// end-of-contents bytes that end an indefinite-length element.
				finish(true);
				Asn1Writer.this.stream.write(0);
				Asn1Writer.this.stream.write(0);
				Asn1Writer.this.internalCloseElement();
			}
		};
	}
	
	/**
	 * UNIVERSAL 4 is OCTET STRING.
	 */
	public void writeOctetString(byte[] value) throws IOException {
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		internalWriteOctetString(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 4, value, 0, value.length);
	}
	
	/**
	 * Null and range checks for this overload happen only inside internalWriteOctetString.
	 */
	public void writeOctetString(byte[] value, int offset, int length) throws IOException {
		internalWriteOctetString(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 4, value, offset, length);
	}
	
	public void writeOctetString(Asn1Tag tag, byte[] value) throws IOException {
		checkTag(tag);
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		internalWriteOctetString(tag.getType(), tag.getEncoding(), tag.getNumber(), value, 0, value.length);
	}
	
	/**
	 * The tag's encoding decides between one primitive element and a constructed wrapper around a
	 * single primitive segment.
	 */
	public void writeOctetString(Asn1Tag tag, byte[] value, int offset, int length) throws IOException {
		checkTag(tag);
		internalWriteOctetString(tag.getType(), tag.getEncoding(), tag.getNumber(), value, offset, length);
	}
	
	public void writeOctetString(Asn1Tag.Type tagType, int tagNumber, byte[] value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		internalWriteOctetString(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber, value, 0, value.length);
	}
	
	public void writeOctetString(Asn1Tag.Type tagType, int tagNumber, byte[] value, int offset, int length) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteOctetString(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber, value, offset, length);
	}
	
	/**
	 * Validates the slice, then dispatches on the encoding; the AssertionError covers any encoding
	 * other than the two handled.
	 */
	private void internalWriteOctetString(Asn1Tag.Type tagType, Asn1Tag.Encoding tagEncoding, int tagNumber, byte[] value, int offset, int length) throws IOException {
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		if (offset < 0 || length < 0 || value.length < offset + length) {
			throw new IllegalArgumentException("invalid combination of the {value}.length, {offset} and {length}");
		}
		if (tagEncoding == Asn1Tag.Encoding.PRIMITIVE) {
			internalWritePrimitiveOctetString(tagType, tagNumber, value, offset, length);
		} else if (tagEncoding == Asn1Tag.Encoding.CONSTRUCTED) {
			internalWriteConstructedOctetString(tagType, tagNumber, value, offset, length);
		} else {
			throw new AssertionError(tagEncoding);
		}
	}
	
	/**
	 * Same scheme as writeBitStringAsStream, without the unused-bits byte.
	 */
	public OutputStream writeOctetStringAsStream() throws IOException {
		return internalStreamOctetString(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 4, false);
	}
	
	public OutputStream writeOctetStringAsStream(boolean allowIndefiniteLength) throws IOException {
		return internalStreamOctetString(Asn1Tag.Type.UNIVERSAL, allowIndefiniteLength ? Asn1Tag.Encoding.CONSTRUCTED : Asn1Tag.Encoding.PRIMITIVE, 4, allowIndefiniteLength);
	}
	
	public OutputStream writeOctetStringAsStream(Asn1Tag tag) throws IOException {
		checkTag(tag);
		return internalStreamOctetString(tag.getType(), tag.getEncoding(), tag.getNumber(), false);
	}
	
	/**
	 * Indefinite length exists only in constructed form, so a primitive tag with true is rejected
	 * before anything is written.
	 */
	public OutputStream writeOctetStringAsStream(Asn1Tag tag, boolean allowIndefiniteLength) throws IOException {
		checkTag(tag);
		if ((tag.getEncoding() == Asn1Tag.Encoding.PRIMITIVE) && allowIndefiniteLength) {
			throw new IllegalArgumentException("OCTET STRING value encoding should be CONSTRUCTED when using indefinite length mode");
		}
		return internalStreamOctetString(tag.getType(), tag.getEncoding(), tag.getNumber(), allowIndefiniteLength);
	}
	
	public OutputStream writeOctetStringAsStream(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		return internalStreamOctetString(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber, false);
	}
	
	public OutputStream writeOctetStringAsStream(Asn1Tag.Type tagType, int tagNumber, boolean allowIndefiniteLength) throws IOException {
		checkTag(tagType, allowIndefiniteLength ? Asn1Tag.Encoding.CONSTRUCTED : Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		return internalStreamOctetString(tagType, allowIndefiniteLength ? Asn1Tag.Encoding.CONSTRUCTED : Asn1Tag.Encoding.PRIMITIVE, tagNumber, allowIndefiniteLength);
	}
	
	/**
	 * Same three shapes as internalStreamBitString, with OCTET STRING content.
	 */
	private OutputStream internalStreamOctetString(Asn1Tag.Type tagType, Asn1Tag.Encoding tagEncoding, int tagNumber, boolean allowIndefiniteLength) throws IOException {
		if (tagEncoding == Asn1Tag.Encoding.PRIMITIVE) {
			if (allowIndefiniteLength) {
				throw new AssertionError(allowIndefiniteLength);
			}
			return internalStreamPrimitiveOctetString(tagType, tagNumber);
		} else if (tagEncoding == Asn1Tag.Encoding.CONSTRUCTED) {
			if (allowIndefiniteLength) {
				return internalStreamConstructedIndefiniteOctetString(tagType, tagNumber);
			} else {
				return internalStreamConstructedDefiniteOctetString(tagType, tagNumber);
			}
		} else {
			throw new AssertionError(tagEncoding);
		}
	}
	
	private void internalWritePrimitiveOctetString(Asn1Tag.Type tagType, int tagNumber, byte[] value, int offset, int length) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(length);
		stream.write(value, offset, length);
		internalCloseElement();
	}
	
	/**
	 * Constructed form for a value known up front, written in one call.
	 */
	private void internalWriteConstructedOctetString(Asn1Tag.Type tagType, int tagNumber, byte[] value, int offset, int length) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		// the value is written as a single primitive OCTET STRING segment
		int contentLength = length + DerWriter.identifierSize(4);
		internalWriteLength(contentLength + DerWriter.lengthSize(length));
		// The inner segment bypasses the state steps, since the outer element is already in
		// EXPECTING_CONTENT.
		stream.writeIdentifier(Asn1Tag.Type.UNIVERSAL, Asn1Tag.Encoding.PRIMITIVE, 4);
		stream.writeLength(length);
		stream.write(value, offset, length);
		internalCloseElement();
	}
	
	/**
	 * The primitive form needs its length first, so the returned stream collects all bytes in
	 * memory.
	 */
	private OutputStream internalStreamPrimitiveOctetString(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		return new ByteArrayOutputStream() {
			private boolean closed;

			public void close() throws IOException {
				// A second close does nothing, as Closeable asks.
				if (closed) {
					return;
				}
				closed = true;
				final byte[] value = toByteArray();
				// No unused-bits byte here, unlike the BIT STRING stream.
				internalWriteLength(value.length);
				stream.write(value);
				internalCloseElement();
			}
		};
	}
	
	/**
	 * The returned OctetStringOutputStream writes into a memory buffer; closing that buffer writes
	 * its size and bytes into this writer and completes the element.
	 */
	private OutputStream internalStreamConstructedDefiniteOctetString(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		return new OctetStringOutputStream(new DerWriter(new ByteArrayOutputStream(1024) {
			private boolean closed;

			public void close() throws IOException {
				// A second close does nothing, as Closeable asks.
				if (closed) {
					return;
				}
				closed = true;
				final byte value[] = toByteArray();
				internalWriteLength(value.length);
				stream.write(value);
				internalCloseElement();
			}
		}, true));
	}
	
	/**
	 * Identifier and -1 length go out at once, so segments reach the parent stream as they are
	 * produced.
	 */
	private OutputStream internalStreamConstructedIndefiniteOctetString(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		internalWriteLength(-1);
		return new OctetStringOutputStream(stream) {
			private boolean closed;

			public void close() throws IOException {
				// A second close does nothing, as Closeable asks.
				if (closed) {
					return;
				}
				closed = true;
				// finish(true) runs before the two zero end-of-contents bytes that end the
				// indefinite-length element.
				finish(true);
				Asn1Writer.this.stream.write(0);
				Asn1Writer.this.stream.write(0);
				Asn1Writer.this.internalCloseElement();
			}
		};
	}
	
	/**
	 * UNIVERSAL 5 is NULL.
	 */
	public void writeNull() throws IOException {
		internalWriteNull(Asn1Tag.Type.UNIVERSAL, 5);
	}
	
	public void writeNull(Asn1Tag tag) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("NULL value encoding should be PRIMITIVE");
		}
		internalWriteNull(tag.getType(), tag.getNumber());
	}
	
	public void writeNull(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteNull(tagType, tagNumber);
	}
	
	/**
	 * NULL has empty content, so only the identifier and a zero length are written.
	 */
	private void internalWriteNull(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(0);
		internalCloseElement();
	}
	
	/**
	 * UNIVERSAL 6 is OBJECT IDENTIFIER.
	 */
	public void writeObjectIdentifier(ObjectIdentifier value) throws IOException {
		internalWriteObjectIdentifier(Asn1Tag.Type.UNIVERSAL, 6, value);
	}
	
	public void writeObjectIdentifier(Asn1Tag tag, ObjectIdentifier value) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("OBJECT IDENTIFIER value encoding should be PRIMITIVE");
		}
		internalWriteObjectIdentifier(tag.getType(), tag.getNumber(), value);
	}
	
	public void writeObjectIdentifier(Asn1Tag.Type tagType, int tagNumber, ObjectIdentifier value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteObjectIdentifier(tagType, tagNumber, value);
	}
	
	/**
	 * Builds the content before writing the identifier, so a bad value throws without leaving the
	 * writer mid-element.
	 */
	private void internalWriteObjectIdentifier(Asn1Tag.Type tagType, int tagNumber, ObjectIdentifier value) throws IOException {
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		final int[] arcs = value.getArcs();
		int position = 0;
		int i = 0;
		final byte[] buffer = new byte[value.getLength() << 2];
		while (i < arcs.length) {
			int arc;
			if (i == 0) {
				// The first two arcs share one subidentifier, arcs[0] * 40 + arcs[1], so 1.2.840
				// starts with 42; with a single arc, the second counts as 0.
				arc = arcs[0] * 40 + (arcs.length > 1 ? arcs[1] : 0);
				i += 2;
			} else {
				arc = arcs[i];
				++i;
			}
			// Negative subidentifiers cannot be split into the base-128 groups below and raise an
			// AssertionError.
			if (arc < 0) {
				throw new AssertionError(arc);
			}
			// Splits the value into five 7-bit groups, most significant first, covering all 31
			// bits of a non-negative int.
			final byte[] groups = new byte[] {
				(byte)((arc >> 28) & 0x7f),
				(byte)((arc >> 21) & 0x7f),
				(byte)((arc >> 14) & 0x7f),
				(byte)((arc >> 7) & 0x7f),
				(byte)(arc & 0x7f)
			};
			// Leading zero groups are dropped, but the last group is always kept, so 0 encodes as
			// a single 00.
			int first = 0;
			while (first < groups.length - 1 && groups[first] == 0) {
				++first;
			}
			// Every kept group except the last gets the continuation bit 0x80. For example, 840 is
			// groups 6 and 72, written as 86 48.
			for (int q = first; q < groups.length - 1; ++q) {
				groups[q] |= 0x80;
			}
			System.arraycopy(groups, first, buffer, position, groups.length - first);
			position += groups.length - first;
		}
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		// position is the number of buffer bytes filled by all subidentifiers.
		internalWriteLength(position);
		stream.write(buffer, 0, position);
		internalCloseElement();
	}
	
	/**
	 * Encodes value with the named charset under any primitive tag; there is no UNIVERSAL default,
	 * so the caller picks both tag and charset.
	 */
	public void writeString(Asn1Tag tag, String value, String charsetName) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("character string value encoding should be PRIMITIVE");
		}
		internalWriteString(tag.getType(), tag.getNumber(), value, charsetName);
	}
	
	public void writeString(Asn1Tag.Type tagType, int tagNumber, String value, String charsetName) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteString(tagType, tagNumber, value, charsetName);
	}
	
	private void internalWriteString(Asn1Tag.Type tagType, int tagNumber, String value, String charsetName) throws IOException {
		if (value == null) {
			throw new IllegalArgumentException("{value} is null");
		}
		// The encoder reports malformed or unmappable characters instead of replacing them, so
		// encode throws a CharacterCodingException before anything is written. An unknown charset
		// name also fails in Charset.forName before the identifier.
		final ByteBuffer buffer = Charset.forName(charsetName).newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value));
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(buffer.remaining());
		// Writes exactly the encoded bytes from the buffer's backing array, starting at
		// arrayOffset plus position, since the array may be longer than the encoded text.
		stream.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		internalCloseElement();
	}
	
	/**
	 * UNIVERSAL 23 is UTCTime; value is milliseconds since the epoch.
	 */
	public void writeUTCTime(long value) throws IOException {
		internalWriteUTCTime(Asn1Tag.Type.UNIVERSAL, 23, value);
	}
	
	public void writeUTCTime(Asn1Tag tag, long value) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("UTCTime value encoding should be PRIMITIVE");
		}
		internalWriteUTCTime(tag.getType(), tag.getNumber(), value);
	}
	
	public void writeUTCTime(Asn1Tag.Type tagType, int tagNumber, long value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteUTCTime(tagType, tagNumber, value);
	}
	
	private void internalWriteUTCTime(Asn1Tag.Type tagType, int tagNumber, long value) throws IOException {
		final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(value);
		final byte[] data;
		try {
			// Formats in GMT as a two-digit year, then month, day, hours, minutes and seconds,
			// followed by Z: twelve digits in all. Milliseconds are dropped, and years a century
			// apart give the same text.
			data = String.format(Locale.ENGLISH, "%ty%<tm%<td%<tH%<tM%<tSZ", calendar).getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is a charset every Java platform must support, so this branch is not
			// expected to run.
			throw new AssertionError(e);
		}
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(data.length);
		stream.write(data);
		internalCloseElement();
	}
	
	/**
	 * UNIVERSAL 24 is GeneralizedTime; value is milliseconds since the epoch.
	 */
	public void writeGeneralizedTime(long value) throws IOException {
		internalWriteGeneralizedTime(Asn1Tag.Type.UNIVERSAL, 24, value);
	}
	
	public void writeGeneralizedTime(Asn1Tag tag, long value) throws IOException {
		checkTag(tag);
		if (tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
			throw new IllegalArgumentException("GeneralizedTime value encoding should be PRIMITIVE");
		}
		internalWriteGeneralizedTime(tag.getType(), tag.getNumber(), value);
	}
	
	public void writeGeneralizedTime(Asn1Tag.Type tagType, int tagNumber, long value) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteGeneralizedTime(tagType, tagNumber, value);
	}
	
	private void internalWriteGeneralizedTime(Asn1Tag.Type tagType, int tagNumber, long value) throws IOException {
		final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(value);
		// Starts from a four-digit year through seconds, plus a three-digit millisecond fraction,
		// all in GMT.
		String timeString = String.format(Locale.ENGLISH, "%tY%<tm%<td%<tH%<tM%<tS.%<tL", calendar);
		// Only the fraction can lose zeros, because the loop stops at the dot: .500 becomes .5,
		// .120 becomes .12, and .000 becomes a bare dot.
		while (timeString.charAt(timeString.length() - 1) == '0') {
			timeString = timeString.substring(0, timeString.length() - 1);
		}
		// A bare dot is dropped, so whole seconds end as SSZ.
		if (timeString.charAt(timeString.length() - 1) == '.') {
			timeString = timeString.substring(0, timeString.length() - 1);
		}
		final byte[] data;
		try {
			// Z marks the time as UTC.
			data = (timeString + 'Z').getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		internalWriteIdentifier(tagType, Asn1Tag.Encoding.PRIMITIVE, tagNumber);
		internalWriteLength(data.length);
		stream.write(data);
		internalCloseElement();
	}
	
	/**
	 * Unbounded child count with definite length, built in a buffer.
	 */
	public Asn1Writer writeConstructed(Asn1Tag tag) throws IOException {
		return writeConstructed(tag, 0, Integer.MAX_VALUE, false);
	}
	
	public Asn1Writer writeConstructed(Asn1Tag tag, boolean allowIndefiniteLength) throws IOException {
		return writeConstructed(tag, 0, Integer.MAX_VALUE, allowIndefiniteLength);
	}
	
	/**
	 * Exactly numberOfChildren children; the child writer closes itself after the last one.
	 */
	public Asn1Writer writeConstructed(Asn1Tag tag, int numberOfChildren) throws IOException {
		return writeConstructed(tag, numberOfChildren, numberOfChildren, false);
	}
	
	public Asn1Writer writeConstructed(Asn1Tag tag, int numberOfChildren, boolean allowIndefiniteLength) throws IOException {
		return writeConstructed(tag, numberOfChildren, numberOfChildren, allowIndefiniteLength);
	}
	
	/**
	 * Uses the tag's own encoding bit, which the tag-type overloads fix to CONSTRUCTED.
	 */
	public Asn1Writer writeConstructed(Asn1Tag tag, int minimumNumberOfChildren, int maximumNumberOfChildren, boolean allowIndefiniteLength) throws IOException {
		checkTag(tag);
		return internalWriteConstructed(tag.getType(), tag.getEncoding(), tag.getNumber(), minimumNumberOfChildren, maximumNumberOfChildren, allowIndefiniteLength);
	}
	
	public Asn1Writer writeConstructed(Asn1Tag.Type tagType, int tagNumber) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		return internalWriteConstructed(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber, 0, Integer.MAX_VALUE, false);
	}
	
	public Asn1Writer writeConstructed(Asn1Tag.Type tagType, int tagNumber, boolean allowIndefiniteLength) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		return internalWriteConstructed(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber, 0, Integer.MAX_VALUE, allowIndefiniteLength);
	}
	
	public Asn1Writer writeConstructed(Asn1Tag.Type tagType, int tagNumber, int numberOfChildren) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		return internalWriteConstructed(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber, numberOfChildren, numberOfChildren, false);
	}
	
	public Asn1Writer writeConstructed(Asn1Tag.Type tagType, int tagNumber, int numberOfChildren, boolean allowIndefiniteLength) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		return internalWriteConstructed(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber, numberOfChildren, numberOfChildren, allowIndefiniteLength);
	}
	
	public Asn1Writer writeConstructed(Asn1Tag.Type tagType, int tagNumber, int minimumNumberOfChildren, int maximumNumberOfChildren, boolean allowIndefiniteLength) throws IOException {
		checkTag(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber);
		return internalWriteConstructed(tagType, Asn1Tag.Encoding.CONSTRUCTED, tagNumber, minimumNumberOfChildren, maximumNumberOfChildren, allowIndefiniteLength);
	}
	
	/**
	 * Writes the identifier now and returns a child writer. The parent stays mid-element until the
	 * child is closed, either explicitly or by reaching its maximum.
	 */
	private Asn1Writer internalWriteConstructed(Asn1Tag.Type tagType, Asn1Tag.Encoding tagEncoding, int tagNumber, int minimumNumberOfChildren, int maximumNumberOfChildren, boolean allowIndefiniteLength) throws IOException {
		if (minimumNumberOfChildren < 0) {
			throw new IllegalArgumentException("{minimumNumberOfChildren} is negative");
		}
		if (maximumNumberOfChildren < minimumNumberOfChildren) {
			throw new IllegalArgumentException("{maximumNumberOfChildren} is less than {minimumNumberOfChildren}");
		}
		internalWriteIdentifier(tagType, tagEncoding, tagNumber);
		final DerWriter childStream;
		// Indefinite length: the -1 length goes out at once, and the state moves to CONTENT. The
		// parent then refuses other writes, but its internalCloseElement accepts the end; children
		// write straight through to the parent's stream.
		if (allowIndefiniteLength) {
			internalWriteLength(-1);
			state = State.CONTENT;
			childStream = new DerWriter(this.stream, false) {
				// Flushes, appends the two zero end-of-contents bytes, and completes the parent
				// element. The child writer calls this once, because a second close of the child
				// does nothing.
				public void close() throws IOException {
					flush();
					Asn1Writer.this.stream.write(0);
					Asn1Writer.this.stream.write(0);
					Asn1Writer.this.internalCloseElement();
				}
			};
		} else {
			// Definite length: the length must precede the children, so they are encoded into a
			// memory buffer. On close, the buffer size becomes the parent's length, followed by
			// the bytes.
			childStream = new DerWriter(new ByteArrayOutputStream(1024) {
				public void close() throws IOException {
					final byte[] value = toByteArray();
					internalWriteLength(value.length);
					Asn1Writer.this.stream.write(value);
					internalCloseElement();
				}
			}, true);
		}
		// The child manages its stream, so its close runs the close defined above; the given
		// minimum and maximum become the child's element bounds.
		return new Asn1Writer(childStream, true, minimumNumberOfChildren, maximumNumberOfChildren);
	}
}
