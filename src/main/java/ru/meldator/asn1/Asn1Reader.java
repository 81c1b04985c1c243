package ru.meldator.asn1;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.io.Streams;
import ru.meldator.oid.ObjectIdentifier;

/**
 * Class for reading Abstract Syntax Notation One (ASN.1) objects that hold Basic Encoding Rules (BER) or Distinguished
 * Encoding Rules (DER) encoding forms.
 * <p/>
 * This class is useful when parsing ASN.1 objects whose structure is known (either a priori, or programmatically).
 */
@ExcludeObfuscation
public class Asn1Reader implements Closeable {

    /**
     * Underlying reader shared with any parent reader; child readers wrap it in a length-bounded
     * view rather than copying bytes.
     */
    private final DerReader stream;
    /**
     * True only for child readers created by internalReadConstructed, whose bounded view must be
     * closed to report the element as finished to the parent.
     */
    private final boolean manageStream;

    /**
     * Drives every read: a header moves the state from EXPECTING_IDENTIFIER to EXPECTING_LENGTH to
     * EXPECTING_CONTENT, next() moves it to CONTENT, and internalCloseElement returns it to
     * EXPECTING_IDENTIFIER.
     */
    private ReaderState state;
    /**
     * Counts only elements that have been fully consumed through internalCloseElement, not headers
     * that have merely been peeked.
     */
    private int numberOfElements;
    private final int minimumNumberOfElements;
    private final int maximumNumberOfElements;
    /**
     * True when the enclosing element used the indefinite length form, so its children end at an
     * end-of-contents marker instead of a byte count.
     */
    private final boolean indefiniteLength;

    private Asn1Tag tag;
    /**
     * Content length of the current element as returned by the length reader; a negative value
     * marks the indefinite form.
     */
    private long length;

    /**
     * Constructs an ASN.1 reader of objects that will read bytes from the specified input source.
     *
     * @param stream binary input source
     */
    public Asn1Reader(InputStream stream) {
        // A top-level reader does not own the caller's stream, has no element limits and expects
        // no end-of-contents marker.
        this(new DerReader(stream, false, -1L), false, 0, Integer.MAX_VALUE, false);
    }

    /**
     * Shared constructor; a maximum of zero yields a reader that starts in EOF, so an empty
     * constructed value is accepted without touching the stream.
     */
    private Asn1Reader(DerReader stream, boolean manageStream, int minimumNumberOfElements, int maximumNumberOfElements, boolean indefiniteLength) {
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
        // With no elements allowed, no identifier is ever read, and close() only checks the
        // minimum, which must then also be zero.
        this.state = (maximumNumberOfElements > 0) ? ReaderState.EXPECTING_IDENTIFIER : ReaderState.EOF;
        this.minimumNumberOfElements = minimumNumberOfElements;
        this.maximumNumberOfElements = maximumNumberOfElements;
        this.indefiniteLength = indefiniteLength;
    }

    /**
     * Registers an output stream that will listen to the buffer of already processed bytes.
     *
     * @param listener output stream to register
     *
     * @throws IllegalArgumentException if {@code listener} is null
     */
    public void addListener(OutputStream listener) {
        if (listener == null) {
            throw new IllegalArgumentException("{listener} is null");
        }
        this.stream.addListener(listener);
    }

    /**
     * Unregisters an output stream listening to the buffer of already processed bytes.
     *
     * @param listener output stream to unregister
     *
     * @throws IllegalArgumentException if {@code listener} is null
     */
    public void removeListener(OutputStream listener) {
        if (listener == null) {
            throw new IllegalArgumentException("{listener} is null");
        }
        this.stream.removeListener(listener);
    }

    /**
     * Performs a conformance check of the stream and releases all resources associated with this instance. This method
     * can be called several times. This method will not have any effect when invoked on a closed instance.
     *
     * @throws IOException if I/O error occurs or the structure of the {@code ASN.1} object is invalid
     */
    @Override
    public void close() throws IOException {
        // The marker check runs before the state check, so a missing marker is reported even when
        // the child count is satisfied.
        if (this.indefiniteLength) {
            // an indefinite length content must be terminated by the end-of-contents marker
            // A reader allowed no children starts in EOF without having read the marker.
            if ((this.state == ReaderState.EOF) && (this.tag == null)) {
                this.state = ReaderState.EXPECTING_IDENTIFIER;
            }
            if (this.state == ReaderState.EXPECTING_IDENTIFIER) {
                // Reads the marker header if the caller stopped before hasNext() had consumed it;
                // internalReadHeader sets EOF when it finds the marker.
                this.internalReadHeader();
            }

            // A tag left over from the last child, or a header that is not the marker, fails here;
            // the marker is universal, primitive and number 0.
            if ((this.tag == null) ||
                (this.tag.getType() != Asn1Tag.Type.UNIVERSAL) ||
                (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) ||
                (this.tag.getNumber() != 0x00)) {

                throw new Asn1Exception("expected end-of-contents marker");
            }
        }

        // Closing while an element is still open, for example with an unclosed content stream, is
        // an error; a second close on a CLOSED reader does nothing.
        if ((this.state != ReaderState.EXPECTING_IDENTIFIER) && (this.state != ReaderState.EOF)) {
            if (this.state != ReaderState.CLOSED) {
                throw new Asn1Exception(this.state.toString());
            }
        } else {
            // The state becomes CLOSED before the count check, so a failed check still leaves the
            // reader closed and a retry does not throw again.
            this.state = ReaderState.CLOSED;

            if (this.numberOfElements < this.minimumNumberOfElements) {
                throw new Asn1Exception("number of elements read from this stream is less than expected");
            }

            // Closing the bounded view reports this constructed element as finished to the parent
            // reader.
            if (this.manageStream) {
                this.stream.close();
            }
        }
    }

    /**
     * Returns false and moves to EOF when the underlying reader returns no tag at the end of the
     * available bytes.
     */
    private boolean internalReadIdentifier() throws IOException {
        if (this.state != ReaderState.EXPECTING_IDENTIFIER) {
            throw new Asn1Exception(this.state.toString());
        }

        // Returns null at end of input; any other tag fills identifierBytes and identifierLength,
        // which internalReadElement uses later.
        this.tag = this.stream.readIdentifier();
        if (this.tag == null) {
            this.state = ReaderState.EOF;
            return false;
        }

        this.state = ReaderState.EXPECTING_LENGTH;
        return true;
    }

    private void internalReadLength() throws IOException {
        if (this.state != ReaderState.EXPECTING_LENGTH) {
            throw new Asn1Exception(this.state.toString());
        }

        // A negative result means the indefinite form; lengthBytes and lengthOctets are updated
        // for internalReadElement to reuse.
        this.length = this.stream.readLength();
        this.state = ReaderState.EXPECTING_CONTENT;
    }

    /**
     * Reads identifier and length, then rejects headers that are invalid whatever the caller goes
     * on to read.
     */
    private void internalReadHeader() throws IOException {
        if (this.internalReadIdentifier()) {
            this.internalReadLength();

            if ((this.tag.getEncoding() != Asn1Tag.Encoding.CONSTRUCTED) && (this.length < 0)) {
                // Only constructed values may use the indefinite form, because their end is found
                // by scanning child elements.
                throw new Asn1Exception(String.format(
                        "length indefinite encoding form used with %s content encoding", this.tag.getEncoding()));
            }

            // The end-of-contents marker is universal class, primitive form and number 0.
            if ((this.tag.getType() == Asn1Tag.Type.UNIVERSAL) &&
                (this.tag.getEncoding() == Asn1Tag.Encoding.PRIMITIVE) &&
                (this.tag.getNumber() == 0x00)) {

                if ((this.length != 0x00) || (this.stream.lengthOctets != 1)) {
                    // The marker must have a zero length written as a single length octet.
                    throw new Asn1Exception("invalid end-of-contents marker encoding");
                }
                if (this.indefiniteLength) {
                    // Leaves the state at EOF, so hasNext() returns false and close() accepts the
                    // marker still held in tag.
                    this.state = ReaderState.EOF;
                } else {
                    // A marker inside a definite-length container, or at the top level, is
                    // rejected.
                    throw new Asn1Exception("unexpected end-of-contents marker");
                }
            }
        }
    }

    /**
     * Called once per element when its content has been fully consumed, either directly or through
     * the close() of a returned stream.
     */
    final void internalCloseElement() throws IOException {
        // Both states are accepted so an element can be closed straight after its header or after
        // next() has marked it as read.
        if ((this.state != ReaderState.EXPECTING_CONTENT) && (this.state != ReaderState.CONTENT)) {
            throw new Asn1Exception(this.state.toString());
        }

        this.state = ReaderState.EXPECTING_IDENTIFIER;
        this.numberOfElements++;

        // Closing as soon as the maximum is reached ends the reader without reading further, so no
        // extra header is consumed and close() checks the minimum right away.
        if (this.numberOfElements == this.maximumNumberOfElements) {
            this.close();
        }
    }

    /**
     * Returns {@code true} if there is at least one element in this stream and {@code false} otherwise.
     *
     * @return {@code true} if there is at least one element in this stream and {@code false} otherwise
     *
     * @throws IOException if I/O error occurs or the structure of the {@code ASN.1} object is invalid
     */
    public boolean hasNext() throws IOException {
        // Reads the header ahead of time but leaves it unconsumed; the next read method picks it
        // up in EXPECTING_CONTENT.
        if (this.state == ReaderState.EXPECTING_IDENTIFIER) {
            this.internalReadHeader();
        }

        if (this.state == ReaderState.EXPECTING_CONTENT) {
            return true;
        } else if ((this.state == ReaderState.EOF) || (this.state == ReaderState.CLOSED)) {
            return false;
        } else {
            // Reached while an element is still open, for example while a stream returned by an
            // earlier call has not been closed.
            throw new Asn1Exception(this.state.toString());
        }
    }

    /**
     * Returns {@code true} if the next element of this stream has the specified tag and {@code false} otherwise.
     * <p/>
     * The next element of this stream is considered to be equal to {@code expectedTag} if all tag's properties
     * (Class, Form and Number) are equal.
     *
     * @param expectedTag tag to check for equality
     *
     * @return {@code true} if the next element of this stream has the specified tag and {@code false} otherwise
     *
     * @throws IOException              if I/O error occurs or the structure of the {@code ASN.1} object is invalid
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public boolean hasNext(Asn1Tag expectedTag) throws IOException {
        if (expectedTag == null) {
            throw new IllegalArgumentException("{expectedTag} is null");
        }
        // Returns false when there is no next element; tag is read only after hasNext() has
        // succeeded.
        return this.hasNext() && (expectedTag.equals(this.tag));
    }

    /**
     * Returns {@code true} if the next element of this stream has the specified tag type (Class) and number and
     * {@code false} otherwise.
     * <p/>
     * The next element of this stream is considered to match {@code expectedTagType} and {@code expectedTagNumber}
     * if their values are equal to the same properties of the tag associated with the next element. A null
     * {@code expectedTagType} matches any type.
     *
     * @param expectedTagType   expected tag type (Class)
     * @param expectedTagNumber expected tag number
     *
     * @return {@code true} if the next element of this stream has the specified tag type (Class) and number and
     * {@code false} otherwise
     *
     * @throws IOException if I/O error occurs or the structure of the {@code ASN.1} object is invalid
     */
    public boolean hasNext(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        // Matches on class and number only and ignores the primitive/constructed form.
        return this.hasNext() && ((expectedTagType == null) || expectedTagType.equals(this.tag.getType())) && (expectedTagNumber == this.tag.getNumber());
    }

    /**
     * Moves the reader onto the next element's content; every public read method goes through here
     * first.
     */
    private void next() throws IOException {
        if (this.state == ReaderState.EXPECTING_IDENTIFIER) {
            this.internalReadHeader();
        }

        if (this.state == ReaderState.EXPECTING_CONTENT) {
            this.state = ReaderState.CONTENT;
        } else if (this.state == ReaderState.EOF) {
            // Running out of elements while a value is expected is reported as EOFException rather
            // than Asn1Exception.
            throw new EOFException("unexpected end of input source");
        } else {
            throw new Asn1Exception(this.state.toString());
        }
    }

    /**
     * Runs next() before comparing tags; on a mismatch the element is left in CONTENT state and
     * cannot be read again.
     */
    private void next(Asn1Tag expectedTag) throws IOException {
        if (expectedTag == null) {
            throw new IllegalArgumentException("{expectedTag} is null");
        }

        this.next();
        if (!expectedTag.equals(this.tag)) {
            throw new Asn1Exception(String.format("expected %s, actual %s", expectedTag, this.tag));
        }
    }

    /**
     * A null type or encoding matches any value; the number must always match.
     */
    private void next(Asn1Tag.Type expectedTagType, Asn1Tag.Encoding expectedTagEncoding, int expectedTagNumber) throws IOException {
        this.next();
        if (((expectedTagType != null) && !expectedTagType.equals(this.tag.getType())) ||
            ((expectedTagEncoding != null) && !expectedTagEncoding.equals(this.tag.getEncoding())) ||
            (expectedTagNumber != this.tag.getNumber())) {

            // The message lists type, number and encoding in that order, with "*" for a constraint
            // that is not set.
            throw new Asn1Exception(String.format("expected tag [%s %s %s], actual %s",
                    (expectedTagType != null) ? expectedTagType : "*",
                    expectedTagNumber,
                    (expectedTagEncoding != null) ? expectedTagEncoding : "*", this.tag));
        }
    }

    /**
     * Reads an {@code ASN.1} object as byte array and returns it. The returned byte array contains the identifier,
     * the length and the content octets of the element.
     *
     * @return byte array that holds a valid {@code ASN.1} object
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public byte[] readElement() throws IOException {
        this.next();
        return this.internalReadElement();
    }

    /**
     * Rebuilds the whole element from the saved identifier and length octets followed by the
     * content that was just read.
     */
    private byte[] internalReadElement() throws IOException {
        // Indefinite lengths and lengths above an int fail, since the whole element has to fit in
        // one array.
        if ((this.length >= 0x00) && (this.length <= Integer.MAX_VALUE)) {
            // Read the contents in a byte array
            byte[] contents = Streams.readFully(this.stream, (int) this.length);

            // Generate a new byte array with the read contents
            byte[] buffer = new byte[this.stream.identifierLength + this.stream.lengthOctets + contents.length];
            // The saved identifier and length octets are still those of this element, since no
            // other header has been read since next().
            System.arraycopy(this.stream.identifierBytes, 0, buffer, 0, this.stream.identifierLength);
            System.arraycopy(this.stream.lengthBytes, 0, buffer, this.stream.identifierLength, this.stream.lengthOctets);
            System.arraycopy(contents, 0, buffer, this.stream.identifierLength + this.stream.lengthOctets, contents.length);
            this.internalCloseElement();
            return buffer;
        } else {
            throw new Asn1Exception(String.format("unable to decode element as byte array: content length is %d", this.length));
        }
    }

    /**
     * Returns an {@code ASN.1} object as known length byte stream that will be used for reading the element. This byte
     * stream will return the entire element, including the identifier and the length.
     *
     * @return byte stream that can be used to read the element
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public InputStream readElementAsStream() throws IOException {
        this.next();
        return this.internalReadElementAsStream();
    }

    /**
     * The returned stream must be closed to move the parent reader on; close() skips any unread
     * bytes first.
     */
    private InputStream internalReadElementAsStream() throws IOException {
        if (this.length < 0x00) {
            throw new Asn1Exception(String.format("unable to decode element as byte stream: content length is %d", this.length));
        }

        // ElementContentStream works over the shared underlying reader, so no other read may be
        // made on this reader until it is closed.
        return new ElementContentStream(this.stream) {
            private boolean closed;

            @Override
            public final void close() throws IOException {
                // A second close does nothing, as Closeable asks.
                if (this.closed) {
                    return;
                }
                this.closed = true;
                Streams.skipFully(this);
                Asn1Reader.this.internalCloseElement();
            }
        };
    }

    /**
     * Reads the content of {@code ASN.1} object as a byte array and returns it.
     *
     * @return content of {@code ASN.1} object as a byte array
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public byte[] readContent() throws IOException {
        this.next();
        return this.internalReadContent();
    }

    /**
     * Returns only the content octets; the header has already been consumed by next().
     */
    private byte[] internalReadContent() throws IOException {
        if ((this.length >= 0x00) && (this.length <= Integer.MAX_VALUE)) {
            // Read the contents in a byte array
            byte[] buffer = Streams.readFully(this.stream, (int) this.length);
            this.internalCloseElement();
            return buffer;
        } else {
            throw new Asn1Exception(String.format("unable to decode content as byte array: content length is %d", this.length));
        }
    }

    /**
     * Returns the content of an {@code ASN.1} object as known length byte stream that will be used for reading the
     * element's content. This byte stream contains only the data content octets and not the identifier and the length.
     *
     * @return byte stream that can be used to read the element's content
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public InputStream readContentAsStream() throws IOException {
        this.next();
        return this.internalReadContentAsStream();
    }

    /**
     * The bounded view stops after length bytes; closing it skips what is left and finishes the
     * element.
     */
    private InputStream internalReadContentAsStream() throws IOException {
        if (this.length < 0x00) {
            throw new Asn1Exception(String.format("unable to decode content as byte stream: content length is %d", this.length));
        }

        return new DerReader(this.stream, false, this.length) {
            private boolean closed;

            @Override
            public final void close() throws IOException {
                // A second close does nothing, as Closeable asks.
                if (this.closed) {
                    return;
                }
                this.closed = true;
                Streams.skipFully(this);
                Asn1Reader.this.internalCloseElement();
            }
        };
    }

    /**
     * Skips over an {@code ASN.1} object and discards it.
     *
     * @throws EOFException if the end of the stream is reached before an element can be skipped
     * @throws IOException  if an I/O error occurs
     */
    public void skipElement() throws IOException {
        this.next();
        this.internalSkipElement();
    }

    /**
     * Indefinite-length elements cannot be skipped here because their end is found only by parsing
     * their children.
     */
    private void internalSkipElement() throws IOException {
        if (this.length < 0x00) {
            throw new Asn1Exception(String.format("unable to skip element: content length is %d", this.length));
        }

        // Skips exactly length content bytes; a stream that ends early fails here before the
        // element is counted.
        Streams.skipFully(this.stream, this.length);
        this.internalCloseElement();
    }

    /*
     * -------------------------------------------------------------------------
     * --- Primitive reader: {BOOLEAN}
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds a boolean value and returns it.
     *
     * @return boolean value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public boolean readBoolean() throws IOException {
        this.next();
        return this.internalReadBoolean();
    }

    /**
     * Reads an {@code ASN.1} object that holds a boolean value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return boolean value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public boolean readBoolean(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadBoolean();
    }

    /**
     * Reads an {@code ASN.1} object that holds a boolean value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return boolean value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public boolean readBoolean(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadBoolean();
    }

    /**
     * DER requires a single content octet; this decoder accepts any non-zero octet as true.
     */
    private boolean internalReadBoolean() throws IOException {
        if (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as BOOLEAN: content encoding is %s", this.tag.getEncoding()));
        }

        if (this.length != 0x01) {
            throw new Asn1Exception(String.format("unable to decode content as BOOLEAN: content length is %d", this.length));
        }

        // The element is closed only after its octet has been consumed, so the count and the
        // stream position stay in step.
        int octet = Streams.readUnsignedByteFully(this.stream);

        this.internalCloseElement();

        // "false" value _shall_ consist of a single octet. All zero octets is the only encoding allowed
        if (octet == 0x00) {
            return false;
        }

        // any non-zero octet is "true"
        return true;
    }

    /*
     * -------------------------------------------------------------------------
     * --- Primitive reader: {INTEGER}
     * -------------------------------------------------------------------------
     */

    /**
     * Reads an {@code ASN.1} object that holds an integer value and returns it.
     *
     * @return integer value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public int readInteger() throws IOException {
        this.next();
        return this.internalReadInteger();
    }

    /**
     * Reads an {@code ASN.1} object that holds an integer value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return integer value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public int readInteger(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadInteger();
    }

    /**
     * Reads an {@code ASN.1} object that holds an integer value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return integer value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public int readInteger(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadInteger();
    }

    /**
     * Reads a two's-complement big-endian value of 1 to 4 octets into an int; longer values need
     * readBigInteger.
     */
    private int internalReadInteger() throws IOException {
        if (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER: content encoding is %s", this.tag.getEncoding()));
        }

        // Five octets are rejected even when the first is a 0x00 sign pad, for example 00 FF FF FF
        // FF.
        if ((this.length < 0x01) || (this.length > 0x04)) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER/int: content length is %d", this.length));
        }

        // The first octet is read as signed so that it carries the sign of the number
        int value = Streams.readSignedByteFully(this.stream);

        // The rest octets contains the representation of the integer, using the base 256
        for (int i = 0x01; i < this.length; i++) {
            // Each later octet is shifted in unsigned; a 4-octet value fills all 32 bits, so no
            // overflow is possible.
            value = (value << 8) | Streams.readUnsignedByteFully(this.stream);
        }

        this.internalCloseElement();
        return value;
    }

    /**
     * Reads an {@code ASN.1} object that holds an integer value and returns it.
     *
     * @return integer value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public BigInteger readBigInteger() throws IOException {
        this.next();
        return this.internalReadBigInteger();
    }

    /**
     * Reads an {@code ASN.1} object that holds an integer value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return integer value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public BigInteger readBigInteger(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadBigInteger();
    }

    /**
     * Reads an {@code ASN.1} object that holds an integer value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return integer value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public BigInteger readBigInteger(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadBigInteger();
    }

    /**
     * Lengths of zero are rejected because an INTEGER needs at least one content octet.
     */
    private BigInteger internalReadBigInteger() throws IOException {
        if (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER: content encoding is %s", this.tag.getEncoding()));
        }

        if ((this.length < 0x01) || (this.length > Integer.MAX_VALUE)) {
            throw new Asn1Exception(String.format("unable to decode content as INTEGER/BigInteger: content length is %d", this.length));
        }

        // The BigInteger constructor reads the bytes as big-endian two's complement, the same
        // layout as the encoding.
        BigInteger value = new BigInteger(Streams.readFully(this.stream, (int) this.length));
        this.internalCloseElement();
        return value;
    }

    /*
     * -------------------------------------------------------------------------
     * --- Primitive reader: {BIT STRING}
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds a bit string value and returns it.
     * <p/>
     * The last bits in the returned byte array whose lengths are not exact multiples of 8 bits shall have zero value.
     *
     * @return bit string value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public byte[] readBitString() throws IOException {
        this.next();
        return this.internalReadBitString();
    }

    /**
     * Reads an {@code ASN.1} object that holds a bit string value and returns it.
     * <p/>
     * The last bits in the returned byte array whose lengths are not exact multiples of 8 bits shall have zero value.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return bit string value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public byte[] readBitString(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadBitString();
    }

    /**
     * Reads an {@code ASN.1} object that holds a bit string value and returns it.
     * <p/>
     * The last bits in the returned byte array whose lengths are not exact multiples of 8 bits shall have zero value.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. No constraint is defined for Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return bit string value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public byte[] readBitString(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, null, expectedTagNumber);
        return this.internalReadBitString();
    }

    /**
     * The AssertionError holds only as long as Asn1Tag.Encoding has exactly these two values.
     */
    private byte[] internalReadBitString() throws IOException {
        if (this.tag.getEncoding() == Asn1Tag.Encoding.PRIMITIVE) {
            return this.internalReadPrimitiveBitString();
        } else if (this.tag.getEncoding() == Asn1Tag.Encoding.CONSTRUCTED) {
            return this.internalReadConstructedBitString();
        } else {
            throw new AssertionError(this.tag.getEncoding());
        }
    }

    /**
     * Reads an {@code ASN.1} object that holds a bit string value and returns it as a byte stream. The element is
     * finished when the returned stream is closed.
     *
     * @return byte stream that can be used to read the bit string
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public InputStream readBitStringAsStream() throws IOException {
        this.next();
        return this.internalStreamBitString();
    }

    /**
     * Reads an {@code ASN.1} object that holds a bit string value and returns it as a byte stream. The element is
     * finished when the returned stream is closed.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return byte stream that can be used to read the bit string
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public InputStream readBitStringAsStream(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalStreamBitString();
    }

    /**
     * Reads an {@code ASN.1} object that holds a bit string value and returns it as a byte stream. The element is
     * finished when the returned stream is closed.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. No constraint is defined for Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return byte stream that can be used to read the bit string
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public InputStream readBitStringAsStream(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, null, expectedTagNumber);
        return this.internalStreamBitString();
    }

    private InputStream internalStreamBitString() throws IOException {
        if (this.tag.getEncoding() == Asn1Tag.Encoding.PRIMITIVE) {
            return this.internalStreamPrimitiveBitString();
        } else if (this.tag.getEncoding() == Asn1Tag.Encoding.CONSTRUCTED) {
            return this.internalStreamConstructedBitString();
        } else {
            throw new AssertionError(this.tag.getEncoding());
        }
    }

    /**
     * The first content octet holds the number of unused trailing bits, so a length of 1 means an
     * empty string.
     */
    private byte[] internalReadPrimitiveBitString() throws IOException {
        if ((this.length < 0x01) || (this.length > Integer.MAX_VALUE)) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: content length is %d", this.length));
        }

        // Get the number of unused bits in the last octet
        int unused;
        // The unsigned read cannot return a negative value, so in practice only values above 7
        // fail here.
        if (((unused = Streams.readUnsignedByteFully(this.stream)) < 0x00) || (unused > 0x07)) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits is %d", unused));
        }

        // An empty bit string must declare zero unused bits.
        if ((this.length == 0x01) && (unused != 0x00)) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits is %d, while the content is empty", unused));
        }
        // Read the contents in a byte array

        byte[] bits = Streams.readFully(this.stream, (int) this.length - 0x01);
        // Force to zero the bits that don't have significance (left to right order)
        if (bits.length > 0x00) {
            // Clears the unused low-order bits of the last octet; with unused = 3, 0xFF << 3 keeps
            // 0xF8.
            bits[bits.length - 0x01] &= 0xFF << unused;
        }

        this.internalCloseElement();
        return bits;
    }

    /**
     * Reads every segment into one array; close() then skips what is left and finishes the
     * element.
     */
    private byte[] internalReadConstructedBitString() throws IOException {
        InputStream contents = this.internalStreamConstructedBitString();

        try {
            return Streams.readFully(contents);
        } finally {
            // Errors from close() are ignored so that an error from the read is not hidden; when
            // the read succeeds close() runs on an already drained stream.
            try {
                contents.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Checks the unused-bits octet in the same way as internalReadPrimitiveBitString, but here the
     * last octet's unused bits are not masked.
     */
    private InputStream internalStreamPrimitiveBitString() throws IOException {
        if ((this.length < 0x01) || (this.length > Integer.MAX_VALUE)) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: content length is %d", this.length));
        }

        // Get the number of unused bits in the last octet
        int unused;
        if (((unused = Streams.readUnsignedByteFully(this.stream)) < 0x00) || (unused > 0x07)) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits = %d", unused));
        }

        if ((this.length == 0x01) && (unused != 0x00)) {
            throw new Asn1Exception(String.format("unable to decode content as BIT STRING: unused bits = %d, content is empty", unused));
        }

        // The view covers the content after the unused-bits octet, so it is bounded to length - 1.
        return new DerReader(this.stream, false, this.length - 0x01) {
            private boolean closed;

            @Override
            public final void close() throws IOException {
                // A second close does nothing, as Closeable asks.
                if (this.closed) {
                    return;
                }
                this.closed = true;
                Streams.skipFully(this);
                Asn1Reader.this.internalCloseElement();
            }
        };
    }

    private InputStream internalStreamConstructedBitString() {
        // ConstructedBitStringReader joins the segments inside the bounded view; the view's own
        // length also covers the indefinite form.
        return new ConstructedBitStringReader(new DerReader(this.stream, false, this.length)) {
            private boolean closed;

            @Override
            public final void close() throws IOException {
                // A second close does nothing, as Closeable asks.
                if (this.closed) {
                    return;
                }
                this.closed = true;
                Streams.skipFully(this);
                Asn1Reader.this.internalCloseElement();
            }
        };
    }

    /*
     * -------------------------------------------------------------------------
     * --- Primitive reader: {OCTET STRING}
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds an octet string value and returns it.
     *
     * @return octet string value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public byte[] readOctetString() throws IOException {
        this.next();
        return this.internalReadOctetString();
    }

    /**
     * Reads an {@code ASN.1} object that holds an octet string value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return octet string value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public byte[] readOctetString(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadOctetString();
    }

    /**
     * Reads an {@code ASN.1} object that holds an octet string value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. No constraint is defined for Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return octet string value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public byte[] readOctetString(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, null, expectedTagNumber);
        return this.internalReadOctetString();
    }

    /**
     * A primitive OCTET STRING may be empty, so unlike the other types a length of 0 is allowed.
     */
    private byte[] internalReadOctetString() throws IOException {
        if (this.tag.getEncoding() == Asn1Tag.Encoding.PRIMITIVE) {
            if ((this.length < 0x00) || (this.length > Integer.MAX_VALUE)) {
                throw new Asn1Exception(String.format("unable to decode content as OCTET STRING: content length is %d", this.length));
            }
            return this.internalReadPrimitiveOctetString();
        } else if (this.tag.getEncoding() == Asn1Tag.Encoding.CONSTRUCTED) {
            return this.internalReadConstructedOctetString();
        } else {
            throw new AssertionError(this.tag.getEncoding());
        }
    }

    /**
     * Reads an {@code ASN.1} object that holds an octet string value and returns it as a byte stream.
     *
     * @return byte stream that can be used to read the octet string
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public InputStream readOctetStringAsStream() throws IOException {
        this.next();
        return this.internalStreamOctetString();
    }

    /**
     * Reads an {@code ASN.1} object that holds an octet string value and returns it as a byte stream.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return byte stream that can be used to read the octet string
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public InputStream readOctetStringAsStream(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalStreamOctetString();
    }

    /**
     * Reads an {@code ASN.1} object that holds an octet string value and returns it as a byte stream.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. No constraint is defined for Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return byte stream that can be used to read the octet string
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public InputStream readOctetStringAsStream(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, null, expectedTagNumber);
        return this.internalStreamOctetString();
    }

    private InputStream internalStreamOctetString() {
        if (this.tag.getEncoding() == Asn1Tag.Encoding.PRIMITIVE) {
            return this.internalStreamPrimitiveOctetString();
        } else if (this.tag.getEncoding() == Asn1Tag.Encoding.CONSTRUCTED) {
            return this.internalStreamConstructedOctetString();
        } else {
            throw new AssertionError(this.tag.getEncoding());
        }
    }

    /**
     * The length has already been checked to fit an int by internalReadOctetString.
     */
    private byte[] internalReadPrimitiveOctetString() throws IOException {
        byte[] contents = Streams.readFully(this.stream, (int) this.length);
        this.internalCloseElement();
        return contents;
    }

    private byte[] internalReadConstructedOctetString() throws IOException {
        InputStream contents = this.internalStreamConstructedOctetString();

        try {
            return Streams.readFully(contents);
        } finally {
            try {
                contents.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The length is not checked here, so callers reach it only when the tag is primitive, which
     * rules out the indefinite form.
     */
    private InputStream internalStreamPrimitiveOctetString() {
        return new DerReader(this.stream, false, this.length) {
            private boolean closed;

            @Override
            public final void close() throws IOException {
                // A second close does nothing, as Closeable asks.
                if (this.closed) {
                    return;
                }
                this.closed = true;
                Streams.skipFully(this);
                Asn1Reader.this.internalCloseElement();
            }
        };
    }

    private InputStream internalStreamConstructedOctetString() {
        // ConstructedContentStream joins the primitive segments inside the constructed value.
        return new ConstructedContentStream(new DerReader(this.stream, false, this.length)) {
            private boolean closed;

            @Override
            public final void close() throws IOException {
                // A second close does nothing, as Closeable asks.
                if (this.closed) {
                    return;
                }
                this.closed = true;
                Streams.skipFully(this);
                Asn1Reader.this.internalCloseElement();
            }
        };
    }

    /*
     * -------------------------------------------------------------------------
     * --- Primitive reader: {NULL}
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds a null value and returns it.
     *
     * @return null
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public <T> T readNull() throws IOException {
        this.next();
        return this.internalReadNull();
    }

    /**
     * Reads an {@code ASN.1} object that holds a null value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return null
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public <T> T readNull(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadNull();
    }

    /**
     * Reads an {@code ASN.1} object that holds a null value and returns it.
     * <p/>
     * It is an error if the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return null
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public <T> T readNull(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadNull();
    }

    /**
     * The generic type lets the result be assigned to any reference type; the value is always
     * null.
     */
    private <T> T internalReadNull() throws IOException {
        if (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as NULL: content encoding is %s", this.tag.getEncoding()));
        }

        // NULL must have empty content.
        if (this.length != 0x00) {
            throw new Asn1Exception(String.format("unable to decode content as NULL: content length is %d", this.length));
        }

        this.internalCloseElement();
        return null;
    }

    /*
     * -------------------------------------------------------------------------
     * --- Primitive reader: {OBJECT IDENTIFIER}
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds an object identifier value and returns it.
     *
     * @return object identifier value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public ObjectIdentifier readObjectIdentifier() throws IOException {
        this.next();
        return this.internalReadObjectIdentifier();
    }

    /**
     * Reads an {@code ASN.1} object that holds an object identifier value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return object identifier value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public ObjectIdentifier readObjectIdentifier(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadObjectIdentifier();
    }

    /**
     * Reads an {@code ASN.1} object that holds an object identifier value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return object identifier value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public ObjectIdentifier readObjectIdentifier(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadObjectIdentifier();
    }

    /**
     * Decodes base-128 subidentifiers; each is limited to 4 octets (28 bits), so it always fits in
     * a non-negative int.
     */
    private ObjectIdentifier internalReadObjectIdentifier() throws IOException {
        if (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as OBJECT IDENTIFIER: content encoding is %s", this.tag.getEncoding()));
        }

        if ((this.length < 0x01) || (this.length > Integer.MAX_VALUE)) {
            throw new Asn1Exception(String.format("unable to decode content as OBJECT IDENTIFIER: content length is %d", this.length));
        }

        int pos = 0;
        int octet;
        // An OID with n content octets has at most n + 1 arcs, because the first octet carries two
        // arcs; the first array holds at most 16.
        int[] arcs = new int[(int) Math.min(this.length + 1, 16L)];
        int index = 0;

        while (pos < this.length) {
            int subid = 0;
            int octetCount = 0;
            boolean cont = true;

            // Read an subidentifier
            while (cont && (pos < this.length)) {
                // Only be able to decode a maximum of 4 octets of an subidentifier
                if (octetCount >= 4) {
                    throw new Asn1Exception("subidentifier with more than 4 octets is not supported");
                }

                octet = Streams.readUnsignedByteFully(this.stream);

                // The left most bit of each octet is used as a "continue" flag
                subid = (subid << 7) + (octet & 0x7F);
                cont = ((octet & 0x80) == 0x80);
                // Consume the read octet from the number of available octets
                pos++;
                octetCount++;
            }

            // Verify that there is no truncated subidentifier
            if (cont) {
                throw new Asn1Exception("unexpected end of data while reading subidentifier");
            }

            if (index == 0x00) {
                // The first subidentifier encodes the first two arcs as (X * 40) + Y
                if (subid < 40) {
                    arcs[0x00] = 0;
                    arcs[0x01] = subid;
                } else if (subid < 80) {
                    arcs[0x00] = 1;
                    arcs[0x01] = subid - 40;
                } else {
                    arcs[0x00] = 2;
                    arcs[0x01] = subid - 80;
                }
                index = 2;
                continue;
            }
            // In the rest of the positions we expect an non-negative sequence of integers
            if (index == arcs.length) {
                // Grows by doubling but never beyond the n + 1 upper limit, so the array stays
                // within that bound.
                arcs = Arrays.copyOf(arcs, (int) Math.min(2L * arcs.length, this.length + 1));
            }
            arcs[index] = subid;
            index++;
        }

        // SubIDs calculation has been done
        int[] values = new int[index];
        System.arraycopy(arcs, 0x00, values, 0x00, index);

        this.internalCloseElement();
        return new ObjectIdentifier(values);
    }

    /*
     * -------------------------------------------------------------------------
     * --- Character string reader (U)
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds a character string value with the specified charset encoding and returns
     * it.
     *
     * @param charsetName encoding of the character string
     *
     * @return character string value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if the specified charset encoding is illegal
     */
    public String readString(String charsetName) throws IOException {
        this.next();
        return this.internalReadString(charsetName);
    }

    /**
     * Reads an {@code ASN.1} object that holds a character string value with the specified charset encoding and returns
     * it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     * @param charsetName encoding of the character string
     *
     * @return character string value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null or if the specified charset encoding is illegal
     */
    public String readString(Asn1Tag expectedTag, String charsetName) throws IOException {
        this.next(expectedTag);
        return this.internalReadString(charsetName);
    }

    /**
     * Reads an {@code ASN.1} object that holds a character string value with the specified charset encoding and returns
     * it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     * @param charsetName       encoding of the character string
     *
     * @return character string value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if the specified charset encoding is illegal
     */
    public String readString(Asn1Tag.Type expectedTagType, int expectedTagNumber, String charsetName) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadString(charsetName);
    }

    /**
     * Decodes the whole content with the named charset; bad or unmappable bytes raise
     * CharacterCodingException rather than being replaced.
     */
    private String internalReadString(String charsetName) throws IOException {
        if (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as character string: content encoding is %s", this.tag.getEncoding()));
        }

        if ((this.length < 0x00) || (this.length > Integer.MAX_VALUE)) {
            throw new Asn1Exception(String.format("unable to decode content as character string: content length is %d", this.length));
        }

        // Charset.forName throws unchecked exceptions for unknown or invalid names, so they pass
        // through without being wrapped.
        Charset charset = Charset.forName(charsetName);
        CharsetDecoder decoder = charset.newDecoder().
                onMalformedInput(CodingErrorAction.REPORT).
                onUnmappableCharacter(CodingErrorAction.REPORT);
        // The element is closed only after a successful decode; on failure it stays in CONTENT
        // state.
        CharBuffer chars = decoder.decode(ByteBuffer.wrap(Streams.readFully(this.stream, (int) this.length)));

        this.internalCloseElement();
        return chars.toString();
    }

    /*
     * -------------------------------------------------------------------------
     * --- Restricted character string reader
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds UTCTime value and returns it.
     *
     * @return UTCTime value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public long readUTCTime() throws IOException {
        this.next();
        return this.internalReadTime(false).getTimeInMillis();
    }

    /**
     * Reads an {@code ASN.1} object that holds UTCTime value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return UTCTime value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public long readUTCTime(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadTime(false).getTimeInMillis();
    }

    /**
     * Reads an {@code ASN.1} object that holds UTCTime value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return UTCTime value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public long readUTCTime(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadTime(false).getTimeInMillis();
    }

    /**
     * Reads an {@code ASN.1} object that holds generalized time value and returns it.
     *
     * @return generalized time value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public long readGeneralizedTime() throws IOException {
        this.next();
        return this.internalReadTime(true).getTimeInMillis();
    }

    /**
     * Reads an {@code ASN.1} object that holds generalized time value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return generalized time value read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public long readGeneralizedTime(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadTime(true).getTimeInMillis();
    }

    /**
     * Reads an {@code ASN.1} object that holds generalized time value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. The element must have primitive Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return generalized time value read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public long readGeneralizedTime(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, Asn1Tag.Encoding.PRIMITIVE, expectedTagNumber);
        return this.internalReadTime(true).getTimeInMillis();
    }

    /**
     * Maps an ASCII digit to its value and rejects any other character.
     */
    private int decimal(int ch) throws Asn1Exception {
        if ((ch >= 0x30) && (ch <= 0x39)) {
            return ch - 0x30;
        } else {
            throw new Asn1Exception(String.format("expected ['0'..'9'], actual '%c'", (char) (ch)));
        }
    }

    /**
     * Parses time digits from a bounded view of the content; the view keeps the parser from
     * reading past the element.
     */
    private Calendar internalReadTime(boolean generalized) throws IOException {
        if (this.tag.getEncoding() != Asn1Tag.Encoding.PRIMITIVE) {
            throw new Asn1Exception(String.format("unable to decode content as %s: content encoding is %s",
                    (generalized) ? "GeneralizedTime" : "UTCTime", this.tag.getEncoding()));
        }

        if (generalized) {
            // GeneralizedTime is 12 to 23 characters, from YYYYMMDDhhmm up to seconds, a 3-digit
            // fraction and a +hhmm offset.
            if ((this.length < 0x0C) || (this.length > 0x17)) {
                throw new Asn1Exception(String.format("unable to decode content as %s: content length is %d", "GeneralizedTime", this.length));
            }
        } else {
            // UTCTime is 10 to 21 characters, the same layout but with a two-digit year.
            if ((this.length < 0x0A) || (this.length > 0x15)) {
                throw new Asn1Exception(String.format("unable to decode content as %s: content length is %d", "UTCTime", this.length));
            }
        }

        // Contents shall be a sequence of characters:
        //   YYYY (GeneralizedTime) or YY (UTCTime), then MM DD hh mm,
        //   optionally ss followed by an optional fraction (".nnn" or ",nnn"),
        //   optionally followed by "Z" or a time zone offset "+hhmm" / "-hhmm"

        DerReader contents = new DerReader(this.stream, false, this.length);
        Calendar cal = new GregorianCalendar();
        int buffer;

        // clear() removes the current time from the calendar, and strict mode lets
        // getTimeInMillis() reject values such as month 13.
        cal.clear();
        cal.setLenient(false);

        // 1. Get year; a two-digit UTCTime year is mapped into 1950..2049
        if (generalized) {
            cal.set(Calendar.YEAR, 1000 * this.decimal(Streams.readUnsignedByteFully(contents)) +
                    100 * this.decimal(Streams.readUnsignedByteFully(contents)) +
                    10 * this.decimal(Streams.readUnsignedByteFully(contents)) +
                    this.decimal(Streams.readUnsignedByteFully(contents)));
        } else {
            buffer = 10 * this.decimal(Streams.readUnsignedByteFully(contents)) +
                    this.decimal(Streams.readUnsignedByteFully(contents));
            // Example: 49 gives 2049 and 50 gives 1950.
            cal.set(Calendar.YEAR, (buffer < 50) ? 2000 + buffer : 1900 + buffer);
        }
        // 2. Get month
        cal.set(Calendar.MONTH, (10 * this.decimal(Streams.readUnsignedByteFully(contents)) +
                this.decimal(Streams.readUnsignedByteFully(contents))) - 1);
        // 3. Get day of month, hour of day and minute
        cal.set(Calendar.DAY_OF_MONTH, 10 * this.decimal(Streams.readUnsignedByteFully(contents)) + this.decimal(Streams.readUnsignedByteFully(contents)));
        cal.set(Calendar.HOUR_OF_DAY, 10 * this.decimal(Streams.readUnsignedByteFully(contents)) + this.decimal(Streams.readUnsignedByteFully(contents)));
        cal.set(Calendar.MINUTE, 10 * this.decimal(Streams.readUnsignedByteFully(contents)) + this.decimal(Streams.readUnsignedByteFully(contents)));
        // 4. Get second of minute
        buffer = (contents.remaining() > 0x00) ? Streams.readUnsignedByteFully(contents) : -1;
        if ((buffer >= 0x30) && (buffer <= 0x39)) {
            cal.set(Calendar.SECOND, 10 * this.decimal(buffer) + this.decimal(Streams.readUnsignedByteFully(contents)));
            // The character after the seconds is read ahead and handled by the fraction or zone
            // step.
            buffer = (contents.remaining() > 0x00) ? Streams.readUnsignedByteFully(contents) : -1;
            // 5. Get miliseconds of second if an optional FRACTION PART is present
            if ((buffer == 0x2E) || (buffer == 0x2C)) {
                int ms = 0;
                int count = 0;
                // A non-digit stops the loop and stays in buffer for the zone step; a digit leaves
                // -1 there.
                while ((contents.remaining() > 0x00) && ((buffer = Streams.readUnsignedByteFully(contents)) >= 0x30) && (buffer <= 0x39)) {
                    ms = (ms * 10) + buffer - 0x30;
                    count++;
                    buffer = -1;
                }
                // Only 1 to 3 fraction digits are accepted, so milliseconds are exact.
                if ((count == 0x00) || (count > 3)) {
                    throw new Asn1Exception(String.format("millisecond field has %d digits", count));
                }
                // Pads to milliseconds: ".5" gives 500 and ".05" gives 50.
                while (count < 3) {
                    ms *= 10;
                    count++;
                }
                cal.set(Calendar.MILLISECOND, ms);
            }
        }

        // 6. Get time zone and apply this offset if is present in a "trail" way
        if (buffer == 0x5A) {
            // Zulu time zone
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Consume
            buffer = -1;
        } else if ((buffer == 0x2B) || (buffer == 0x2D)) {
            // Apply time difference offset; the given offset already holds any summer time
            cal.set(Calendar.DST_OFFSET, 0);
            cal.set(Calendar.ZONE_OFFSET, ((buffer == 0x2B) ? 1 : -1) *
                    (((10 * this.decimal(Streams.readUnsignedByteFully(contents)) +
                    this.decimal(Streams.readUnsignedByteFully(contents))) * 60) +
                    (10 * this.decimal(Streams.readUnsignedByteFully(contents)) +
                    this.decimal(Streams.readUnsignedByteFully(contents)))) * 60 * 1000);
            // Consume
            buffer = -1;
        }

        // 7. If unexpected data is present an error happens
        if ((buffer >= 0x00) || (contents.remaining() > 0x00)) {
            throw new Asn1Exception("unexpected trailing data");
        }

        // 8. Force calendar to validate itself throwing an exception if any
        try {
            // Forces the calendar to compute, so strict mode reports out-of-range fields here.
            cal.getTimeInMillis();
        } catch (IllegalArgumentException ex) {
            // Wraps the calendar's error so callers only see Asn1Exception.
            throw new Asn1Exception(ex);
        }

        this.internalCloseElement();
        return cal;
    }

    /*
     * -------------------------------------------------------------------------
     * --- Constructed reader
     * -------------------------------------------------------------------------
     */
    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public Asn1Reader readConstructed() throws IOException {
        this.next();
        return this.internalReadConstructed(0, Integer.MAX_VALUE);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * Exactly {@code numberOfChildren} elements are expected to be read from the stream used internally for reading the
     * constructed object. If less than {@code numberOfChildren} elements are read, then an exception will be thrown
     * when this reader will be closed.
     * <p/>
     * After {@code numberOfChildren} elements have been read, this reader will be forced to close.
     *
     * @param numberOfChildren number of child elements expected
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code numberOfChildren} is negative
     */
    public Asn1Reader readConstructed(int numberOfChildren) throws IOException {
        this.next();
        return this.internalReadConstructed(numberOfChildren, numberOfChildren);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * At least {@code minimumNumberOfChildren} and no more than {@code maximumNumberOfChildren} elements are expected
     * to be read from the stream used internally for reading the constructed object. If less than
     * {@code minimumNumberOfChildren} elements are read, then an exception will be thrown when this reader will be
     * closed. As soon as {@code maximumNumberOfChildren} elements have been read, this reader will be forced to close.
     *
     * @param minimumNumberOfChildren minimum number of child elements expected
     * @param maximumNumberOfChildren maximum number of child elements expected
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code minimumNumberOfChildren} is negative or if
     *                                  {@code maximumNumberOfChildren} is less than {@code minimumNumberOfChildren}
     */
    public Asn1Reader readConstructed(int minimumNumberOfChildren, int maximumNumberOfChildren) throws IOException {
        this.next();
        return this.internalReadConstructed(minimumNumberOfChildren, maximumNumberOfChildren);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     *
     * @param expectedTag tag expected to have the elements to read
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null
     */
    public Asn1Reader readConstructed(Asn1Tag expectedTag) throws IOException {
        this.next(expectedTag);
        return this.internalReadConstructed(0, Integer.MAX_VALUE);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     * <p/>
     * Exactly {@code numberOfChildren} elements are expected to be read from the stream used internally for reading the
     * constructed object. If less than {@code numberOfChildren} elements are read, then an exception will be thrown
     * when this reader will be closed.
     * <p/>
     * After {@code numberOfChildren} elements have been read, this reader will be forced to close.
     *
     * @param expectedTag      tag expected to have the elements to read
     * @param numberOfChildren number of child elements expected
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null or if {@code numberOfChildren} is negative
     */
    public Asn1Reader readConstructed(Asn1Tag expectedTag, int numberOfChildren) throws IOException {
        this.next(expectedTag);
        return this.internalReadConstructed(numberOfChildren, numberOfChildren);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * It is an error of the returned object has with a different tag than {@code expectedTag}.
     * <p/>
     * At least {@code minimumNumberOfChildren} and no more than {@code maximumNumberOfChildren} elements are expected
     * to be read from the stream used internally for reading the constructed object. If less than
     * {@code minimumNumberOfChildren} elements are read, then an exception will be thrown when this reader will be
     * closed. As soon as {@code maximumNumberOfChildren} elements have been read, this reader will be forced to close.
     *
     * @param expectedTag             tag expected to have the elements to read
     * @param minimumNumberOfChildren minimum number of child elements expected
     * @param maximumNumberOfChildren maximum number of child elements expected
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code expectedTag} is null or if {@code minimumNumberOfChildren} is negative
     *                                  or if {@code maximumNumberOfChildren} is less than {@code minimumNumberOfChildren}
     */
    public Asn1Reader readConstructed(Asn1Tag expectedTag, int minimumNumberOfChildren, int maximumNumberOfChildren) throws IOException {
        this.next(expectedTag);
        return this.internalReadConstructed(minimumNumberOfChildren, maximumNumberOfChildren);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. No constraint is defined for Form.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException if the end of the stream is reached before an element can be fully read
     * @throws IOException  if an I/O error occurs or the stream contains invalid data
     */
    public Asn1Reader readConstructed(Asn1Tag.Type expectedTagType, int expectedTagNumber) throws IOException {
        this.next(expectedTagType, null, expectedTagNumber);
        return this.internalReadConstructed(0, Integer.MAX_VALUE);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. No constraint is defined for Form.
     * <p/>
     * Exactly {@code numberOfChildren} elements are expected to be read from the stream used internally for reading the
     * constructed object. If less than {@code numberOfChildren} elements are read, then an exception will be thrown
     * when this reader will be closed.
     * <p/>
     * After {@code numberOfChildren} elements have been read, this reader will be forced to close.
     *
     * @param expectedTagType   type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber number expected to have the tag of the element to read
     * @param numberOfChildren  number of child elements expected
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code numberOfChildren} is negative
     */
    public Asn1Reader readConstructed(Asn1Tag.Type expectedTagType, int expectedTagNumber, int numberOfChildren) throws IOException {
        this.next(expectedTagType, null, expectedTagNumber);
        return this.internalReadConstructed(numberOfChildren, numberOfChildren);
    }

    /**
     * Reads an {@code ASN.1} object that holds a constructed value and returns it.
     * <p/>
     * It is an error of the returned object has with a different type (Class) or a different number than
     * {@code expectedTagType} and {@code expectedTagNumber} respectively. No constraint is defined for Form.
     * <p/>
     * At least {@code minimumNumberOfChildren} and no more than {@code maximumNumberOfChildren} elements are expected
     * to be read from the stream used internally for reading the constructed object. If less than
     * {@code minimumNumberOfChildren} elements are read, then an exception will be thrown when this reader will be
     * closed. As soon as {@code maximumNumberOfChildren} elements have been read, this reader will be forced to close.
     *
     * @param expectedTagType         type (Class) expected to have the tag of the element to read
     * @param expectedTagNumber       number expected to have the tag of the element to read
     * @param minimumNumberOfChildren minimum number of child elements expected
     * @param maximumNumberOfChildren maximum number of child elements expected
     *
     * @return new reader that will iterate elements of the constructed object being read
     *
     * @throws EOFException             if the end of the stream is reached before an element can be fully read
     * @throws IOException              if an I/O error occurs or the stream contains invalid data
     * @throws IllegalArgumentException if {@code minimumNumberOfChildren} is negative or if
     *                                  {@code maximumNumberOfChildren} is less than {@code minimumNumberOfChildren}
     */
    public Asn1Reader readConstructed(Asn1Tag.Type expectedTagType, int expectedTagNumber, int minimumNumberOfChildren, int maximumNumberOfChildren) throws IOException {
        this.next(expectedTagType, null, expectedTagNumber);
        return this.internalReadConstructed(minimumNumberOfChildren, maximumNumberOfChildren);
    }

    /**
     * The checks run after next() has consumed the header, so bad arguments leave this reader with
     * the element open.
     */
    private Asn1Reader internalReadConstructed(int minimumNumberOfChildren, int maximumNumberOfChildren) {
        if (minimumNumberOfChildren < 0) {
            throw new IllegalArgumentException("{minimumNumberOfChildren} is negative");
        }
        if (maximumNumberOfChildren < minimumNumberOfChildren) {
            throw new IllegalArgumentException("{maximumNumberOfChildren} is less than {minimumNumberOfChildren}");
        }

        // The view's close() skips the content that the child left unread, for example after its
        // maximum of children, and finishes the element in this reader.
        DerReader contents = new DerReader(this.stream, false, this.length) {
            @Override
            public final void close() throws IOException {
                Streams.skipFully(this, this.remaining());
                Asn1Reader.this.internalCloseElement();
            }
        };
        // A negative length makes the child expect an end-of-contents marker when it closes.
        return new Asn1Reader(contents, true, minimumNumberOfChildren, maximumNumberOfChildren, this.length < 0x00);
    }

    /**
     * CLOSED is terminal, and EOF means no more elements but close() has not yet run its checks.
     */
    enum ReaderState {

        EXPECTING_IDENTIFIER,
        EXPECTING_LENGTH,
        EXPECTING_CONTENT,
        CONTENT,
        EOF,
        CLOSED
    }
}
