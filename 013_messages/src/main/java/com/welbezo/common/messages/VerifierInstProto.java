/*
 * Defines five message types and one enum for exchanging records about local-variable indexes,
 * value kinds and index ranges, nested up to the top-level PConflictResolverInst. Bytes enter
 * through the static parseFrom methods or a Builder's mergeFrom. Both hand a CodedInputStream to
 * the type's PARSER, whose private constructor reads tags into fields and a presence bitmask.
 * writeTo and getSerializedSize walk the same fields back out in field-number order. Messages
 * cannot be changed once built; every change goes through a nested Builder, whose build rejects a
 * missing required field at any depth. All descriptor and reflection access depends on the static
 * block at the end, which builds the file descriptor and fills the per-message descriptor fields.
 */
package com.welbezo.common.messages;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer holder for the enum, the five message classes and the shared descriptor state; the private
 * constructor below means it is only used through its static members and nested types.
 */
public final class VerifierInstProto {
  private VerifierInstProto() {}
  /**
   * The body is empty, so calling this with any registry adds nothing to it; callers can still
   * invoke it in a uniform way alongside other schema classes.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The full registry is cast to its lite supertype and passed to the overload above, so both
    // overloads end in the same empty registration.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Protobuf enum {@code VerifierInst.PVerifierType}
   */
  public enum PVerifierType
      implements ProtocolMessageEnum {
    /**
     * <code>INT = 1;</code>
     */
    INT(1),
    /**
     * <code>FLOAT = 2;</code>
     */
    FLOAT(2),
    /**
     * <code>LONG = 3;</code>
     */
    LONG(3),
    /**
     * <code>DOUBLE = 4;</code>
     */
    DOUBLE(4),
    /**
     * <code>OBJECT = 5;</code>
     */
    OBJECT(5),
    /**
     * The semicolon closes the constant list so the constants, accessors and fields below can
     * follow inside the enum body.
     */
    ;

    /**
     * <code>INT = 1;</code>
     */
    public static final int INT_VALUE = 1;
    /**
     * <code>FLOAT = 2;</code>
     */
    public static final int FLOAT_VALUE = 2;
    /**
     * <code>LONG = 3;</code>
     */
    public static final int LONG_VALUE = 3;
    /**
     * <code>DOUBLE = 4;</code>
     */
    public static final int DOUBLE_VALUE = 4;
    /**
     * <code>OBJECT = 5;</code>
     */
    public static final int OBJECT_VALUE = 5;


    /**
     * Returns the wire number passed to the constructor, not the ordinal; for example DOUBLE
     * returns 4 although its ordinal is 3. Builders store this number, so changing a constructor
     * argument changes what goes on the wire.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static PVerifierType valueOf(int value) {
      // Delegates unchanged to forNumber, so it also returns null for an unknown number; the
      // reading constructor of PConflictResolverTypeEntry still calls this deprecated form and
      // relies on that null.
      return forNumber(value);
    }

    /**
     * Maps a wire number back to its constant with a switch over exactly 1 to 5. Any other input,
     * such as 0, 6 or a negative number, returns null rather than throwing, so every caller must
     * test for null before using the result.
     */
    public static PVerifierType forNumber(int value) {
      switch (value) {
        case 1: return INT;
        case 2: return FLOAT;
        case 3: return LONG;
        case 4: return DOUBLE;
        case 5: return OBJECT;
        default: return null;
      }
    }

    /**
     * Gives the runtime a number-to-constant lookup for reflective enum handling; it is the
     * anonymous map defined just below.
     */
    public static Internal.EnumLiteMap<PVerifierType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Anonymous lookup that forwards to forNumber, so it returns null for numbers outside 1 to 5
     * in the same way.
     */
    private static final Internal.EnumLiteMap<
        PVerifierType> internalValueMap =
          new Internal.EnumLiteMap<PVerifierType>() {
            public PVerifierType findValueByNumber(int number) {
              return PVerifierType.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Indexes the descriptor's value list by ordinal, which only works while the constants here
      // are declared in the same order as the values in the schema descriptor; reordering the
      // constants would make this return the wrong descriptor.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes enum type 0 of the file descriptor built in the outer static block; the enum is
      // found by position, not by name.
      return VerifierInstProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached result of values(), so valueOf(descriptor) indexes one shared array instead of
     * cloning a new one on every call.
     */
    private static final PVerifierType[] VALUES = values();

    public static PVerifierType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // A descriptor from any other enum type is rejected first, because its index would otherwise
      // pick an unrelated constant from VALUES.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // The descriptor's index is used as an ordinal; for example the value descriptor at index 2
      // yields LONG, whose wire number is 3.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    /**
     * Stores the wire number for this constant; ordinals and wire numbers differ by one for all
     * five constants here, with INT at ordinal 0 and number 1.
     */
    private PVerifierType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:VerifierInst.PVerifierType)
  }

  /**
   * Read-only view implemented by both PConflictResolverTypeEntry and its Builder, so code that
   * only reads local_index and local_type can accept either without building a message first.
   */
  public interface PConflictResolverTypeEntryOrBuilder extends
      // @@protoc_insertion_point(interface_extends:VerifierInst.PConflictResolverTypeEntry)
      MessageOrBuilder {

    /**
     * <code>required int32 local_index = 1;</code>
     */
    boolean hasLocalIndex();
    /**
     * <code>required int32 local_index = 1;</code>
     */
    int getLocalIndex();

    /**
     * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
     */
    boolean hasLocalType();
    /**
     * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
     */
    PVerifierType getLocalType();
  }
  /**
   * Protobuf type {@code VerifierInst.PConflictResolverTypeEntry}
   */
  public  static final class PConflictResolverTypeEntry extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:VerifierInst.PConflictResolverTypeEntry)
      PConflictResolverTypeEntryOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use PConflictResolverTypeEntry.newBuilder() to construct.
    private PConflictResolverTypeEntry(GeneratedMessageV3.Builder<?> builder) {
      // Used by buildPartial; the superclass constructor takes over the builder's unknown fields,
      // and buildPartial then copies the typed fields and presence bits directly.
      super(builder);
    }
    private PConflictResolverTypeEntry() {
      // local_type starts as wire number 1, which getLocalType turns into INT, so an unset field
      // still reads as a valid constant; local_index keeps Java's default 0 and both presence bits
      // start clear.
      localType_ = 1;
    }

    @Override
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Lets the runtime create a blank instance through the private no-argument constructor
      // without reflection on it.
      return new PConflictResolverTypeEntry();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      // Holds tags the reader did not recognise, including local_type numbers outside 1 to 5;
      // writeTo emits them again, so a parse and rewrite keeps data this class cannot interpret.
      return unknownFields;
    }
    /**
     * Reading constructor used by PARSER. It loops over tags until end of input or an end-group
     * tag, setting a presence bit for each recognised field. On any failure the partly filled
     * message is attached to the thrown exception, so a builder's mergeFrom can still keep what
     * was read before the error.
     */
    private PConflictResolverTypeEntry(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A null registry is refused at once because parseUnknownField may forward it while reading
      // nested data.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      int mutable_bitField0_ = 0;
      // Unrecognised fields are gathered in a local builder and installed in the finally block, so
      // they are kept whether parsing ends normally or by an exception.
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at end of input; otherwise the tag is the field number shifted left
          // by three bits, combined with a three-bit wire type.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // Unknown tags are skipped into unknownFields; a false return means an end-group tag
              // was reached, which also ends this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 8 is field 1 with wire type 0 (varint), since 1 << 3 | 0 = 8.
            case 8: {
              bitField0_ |= 0x00000001;
              // A second occurrence of the tag overwrites the first value, so the last one in the
              // input wins.
              localIndex_ = input.readInt32();
              break;
            }
            // Tag 16 is field 2 with varint wire type (2 << 3 | 0); the enum number is read raw
            // before being checked.
            case 16: {
              int rawValue = input.readEnum();
                  PVerifierType value = PVerifierType.valueOf(rawValue);
              // An unrecognised number is not dropped: it is kept as an unknown varint for field 2
              // and the presence bit stays clear. For example a raw 7 leaves hasLocalType false,
              // so parseFrom rejects the message for a missing required field, while
              // parsePartialFrom keeps it with 7 stored among the unknown fields.
              if (value == null) {
                unknownFields.mergeVarintField(2, rawValue);
              } else {
                bitField0_ |= 0x00000002;
                localType_ = rawValue;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaching this partly built message lets callers recover every field read before the
        // failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // A plain I/O failure is wrapped so every parse failure from here has one exception type,
        // still carrying the partial message.
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Runs after success and failure alike, so the message is never left without an
        // unknown-field set.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Returns the descriptor that the outer static block takes from position 0 of the file's
      // message types.
      return VerifierInstProto.internal_static_VerifierInst_PConflictResolverTypeEntry_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The shared accessor table is bound to this class and its Builder on first reflective use;
      // the same table serves both.
      return VerifierInstProto.internal_static_VerifierInst_PConflictResolverTypeEntry_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PConflictResolverTypeEntry.class, Builder.class);
    }

    /**
     * Presence bits: 0x1 marks local_index and 0x2 marks local_type. A field whose bit is clear is
     * skipped by writeTo, getSerializedSize, equals and hashCode.
     */
    private int bitField0_;
    public static final int LOCAL_INDEX_FIELD_NUMBER = 1;
    private int localIndex_;
    /**
     * <code>required int32 local_index = 1;</code>
     */
    public boolean hasLocalIndex() {
      // Presence comes from the bit, not the value, so local_index explicitly set to 0 reports
      // true here while an unset one reports false.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 local_index = 1;</code>
     */
    public int getLocalIndex() {
      return localIndex_;
    }

    public static final int LOCAL_TYPE_FIELD_NUMBER = 2;
    private int localType_;
    /**
     * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
     */
    public boolean hasLocalType() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
     */
    public PVerifierType getLocalType() {
      // Converts the stored number back to a constant, falling back to INT when no constant
      // matches. The reader, the setter and the constructors only store numbers 1 to 5, so the
      // fallback is reached only if that rule is broken.
      PVerifierType result = PVerifierType.valueOf(localType_);
      return result == null ? PVerifierType.INT : result;
    }

    /**
     * Caches the required-field check: -1 means not yet checked, 0 means a field is missing, 1
     * means complete. The cache holds because fields do not change after construction.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Both fields are required, so lacking either marks the message incomplete. build and
      // parseFrom throw in that case; buildPartial and parsePartialFrom produce the incomplete
      // message without checking.
      if (!hasLocalIndex()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasLocalType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields go out in field-number order and only when their presence bit is set; unknown
      // fields are written last, so a parse and rewrite keeps them.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt32(1, localIndex_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeEnum(2, localType_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize starts at -1, so the first call computes the size and caches it; later calls
      // return the cached value at once.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        // The size is the tag byte plus the varint. For example local_index 5 takes 2 bytes, while
        // any negative int32 is sign-extended to a 10-byte varint and takes 11 bytes in all.
        size += CodedOutputStream
          .computeInt32Size(1, localIndex_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // Enum size uses the stored number; for any of 1 to 5 the field takes 2 bytes, one for the
        // tag and one for the value.
        size += CodedOutputStream
          .computeEnumSize(2, localType_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // An object of another class is not simply unequal here: it is passed to the superclass's
      // descriptor-based comparison.
      if (!(obj instanceof PConflictResolverTypeEntry)) {
        return super.equals(obj);
      }
      PConflictResolverTypeEntry other = (PConflictResolverTypeEntry) obj;

      // Presence must match before values are compared, so an unset field and a field explicitly
      // set to 0 make two messages unequal.
      if (hasLocalIndex() != other.hasLocalIndex()) return false;
      if (hasLocalIndex()) {
        if (getLocalIndex()
            != other.getLocalIndex()) return false;
      }
      if (hasLocalType() != other.hasLocalType()) return false;
      if (hasLocalType()) {
        // Raw numbers are compared rather than constants; this gives the same result because only
        // numbers 1 to 5 are stored.
        if (localType_ != other.localType_) return false;
      }
      // Unknown fields take part in equality, so two messages that differ only in unrecognised
      // data are unequal.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A cached 0 is read as not yet computed; a hash that really comes out as 0 is simply
      // recomputed on each call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Starts from 41 and the descriptor's hash, then mixes in the field number (times 37) and
      // value (times 53) of each present field, matching equals by counting only present fields;
      // int overflow wraps.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasLocalIndex()) {
        hash = (37 * hash) + LOCAL_INDEX_FIELD_NUMBER;
        hash = (53 * hash) + getLocalIndex();
      }
      if (hasLocalType()) {
        hash = (37 * hash) + LOCAL_TYPE_FIELD_NUMBER;
        hash = (53 * hash) + localType_;
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER and checks required fields afterwards, so input
     * lacking local_index or local_type raises InvalidProtocolBufferException instead of returning
     * an incomplete message.
     */
    public static PConflictResolverTypeEntry parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverTypeEntry parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictResolverTypeEntry parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverTypeEntry parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictResolverTypeEntry parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverTypeEntry parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream forms go through parseWithIOException, so an underlying I/O failure reaches the
     * caller as IOException rather than wrapped as a parse error.
     */
    public static PConflictResolverTypeEntry parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictResolverTypeEntry parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow one another in one stream; it returns null when the stream is already at its end.
     */
    public static PConflictResolverTypeEntry parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PConflictResolverTypeEntry parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PConflictResolverTypeEntry parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictResolverTypeEntry parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the default instance, which toBuilder turns into a fresh Builder with every
     * field unset.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(PConflictResolverTypeEntry prototype) {
      // Copies each present field of the prototype onto an empty builder through mergeFrom; absent
      // fields stay unset.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a bare Builder; any other instance is
      // merged field by field into a new one.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // Used when this message is edited inside a parent builder; the parent is told of changes
      // through onChanged.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code VerifierInst.PConflictResolverTypeEntry}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:VerifierInst.PConflictResolverTypeEntry)
        PConflictResolverTypeEntryOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverTypeEntry_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverTypeEntry_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PConflictResolverTypeEntry.class, Builder.class);
      }

      // Construct using VerifierInstProto.PConflictResolverTypeEntry.newBuilder()
      private Builder() {
        // Field builders are forced only when the runtime's alwaysUseFieldBuilders switch is on;
        // otherwise construction leaves every field unset.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (PConflictResolverTypeEntry.alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // Resets each field to the same defaults as a new message, local_type back to number 1,
        // and clears its presence bit, so both has-methods report false afterwards.
        super.clear();
        localIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        localType_ = 1;
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverTypeEntry_descriptor;
      }

      @Override
      public PConflictResolverTypeEntry getDefaultInstanceForType() {
        return PConflictResolverTypeEntry.getDefaultInstance();
      }

      @Override
      public PConflictResolverTypeEntry build() {
        // Fails unless both required fields are set; for example a builder with only
        // setLocalIndex(3) throws UninitializedMessageException because local_type is missing.
        PConflictResolverTypeEntry result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public PConflictResolverTypeEntry buildPartial() {
        // Creates the message through the builder constructor, then copies values and rebuilds the
        // presence mask bit by bit; no required-field check is made here.
        PConflictResolverTypeEntry result = new PConflictResolverTypeEntry(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // Here builder and message use the same bit layout, so each set bit is carried over
        // unchanged.
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.localIndex_ = localIndex_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          to_bitField0_ |= 0x00000002;
        }
        // localType_ is copied even when unset, so the result keeps the default 1 instead of 0 and
        // getLocalType keeps returning INT.
        result.localType_ = localType_;
        result.bitField0_ = to_bitField0_;
        // Tells the base builder that a message has been produced from its current state.
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // Returns a separate builder holding the same field values and presence bits.
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        // The reflective overrides here and below only narrow the return type to this Builder so
        // calls can be chained.
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A message of this same type takes the typed path below; any other message is merged
        // reflectively by field descriptor in the superclass.
        if (other instanceof PConflictResolverTypeEntry) {
          return mergeFrom((PConflictResolverTypeEntry)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PConflictResolverTypeEntry other) {
        // Merging the default instance changes nothing, so it returns at once without calling
        // onChanged.
        if (other == PConflictResolverTypeEntry.getDefaultInstance()) return this;
        // Only fields present in other overwrite values here; absent ones leave this builder
        // alone. For example, this builder has local_index 2 and other has only local_type FLOAT:
        // the result has index 2 and type FLOAT.
        if (other.hasLocalIndex()) {
          setLocalIndex(other.getLocalIndex());
        }
        if (other.hasLocalType()) {
          setLocalType(other.getLocalType());
        }
        // Unknown fields from other are added to this builder's own rather than replacing them.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Unlike the message's check this result is not cached, because builder fields can still
        // change between calls.
        if (!hasLocalIndex()) {
          return false;
        }
        if (!hasLocalType()) {
          return false;
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Parses without the required-field check, then merges the result. If parsing fails, the
        // partial message taken from the exception is still merged in the finally block before the
        // exception leaves, so the builder keeps every field read before the error.
        PConflictResolverTypeEntry parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PConflictResolverTypeEntry) e.getUnfinishedMessage();
          // unwrapIOException rethrows the underlying IOException when the failure came from I/O,
          // and the parse exception itself otherwise.
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits, same layout as the message: 0x1 for local_index, 0x2 for
       * local_type.
       */
      private int bitField0_;

      private int localIndex_ ;
      /**
       * <code>required int32 local_index = 1;</code>
       */
      public boolean hasLocalIndex() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required int32 local_index = 1;</code>
       */
      public int getLocalIndex() {
        return localIndex_;
      }
      /**
       * <code>required int32 local_index = 1;</code>
       */
      public Builder setLocalIndex(int value) {
        // Sets the presence bit even for 0, then tells any parent builder of the change through
        // onChanged.
        bitField0_ |= 0x00000001;
        localIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 local_index = 1;</code>
       */
      public Builder clearLocalIndex() {
        // Clears presence and restores 0, so the field is no longer written and build again
        // reports it as missing.
        bitField0_ = (bitField0_ & ~0x00000001);
        localIndex_ = 0;
        onChanged();
        return this;
      }

      /**
       * Default number 1 matches the message constructor, so an unset builder also reads INT.
       */
      private int localType_ = 1;
      /**
       * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
       */
      public boolean hasLocalType() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
       */
      public PVerifierType getLocalType() {
        PVerifierType result = PVerifierType.valueOf(localType_);
        return result == null ? PVerifierType.INT : result;
      }
      /**
       * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
       */
      public Builder setLocalType(PVerifierType value) {
        // Null is refused because it has no number to store; clearLocalType is the way to unset
        // the field.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        // The wire number is stored, not the constant; for example LONG is kept as 3.
        localType_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * <code>required .VerifierInst.PVerifierType local_type = 2;</code>
       */
      public Builder clearLocalType() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Restores number 1 rather than 0, so getLocalType keeps returning INT after clearing.
        localType_ = 1;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Final override that only delegates, fixing the return type to this Builder.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:VerifierInst.PConflictResolverTypeEntry)
    }

    // @@protoc_insertion_point(class_scope:VerifierInst.PConflictResolverTypeEntry)
    private static final PConflictResolverTypeEntry DEFAULT_INSTANCE;
    static {
      // Built with the no-argument constructor, so every field is absent and local_type holds
      // number 1. newBuilder, toBuilder and mergeFrom compare against this object by identity.
      DEFAULT_INSTANCE = new PConflictResolverTypeEntry();
    }

    public static PConflictResolverTypeEntry getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * All parse paths of this class end here; parsePartialFrom runs the reading constructor and
     * leaves the required-field check to its callers. The field is deprecated in favour of
     * parser().
     */
    @Deprecated public static final Parser<PConflictResolverTypeEntry>
        PARSER = new AbstractParser<PConflictResolverTypeEntry>() {
      @Override
      public PConflictResolverTypeEntry parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
          // Each call creates a new message from the stream's current position.
          return new PConflictResolverTypeEntry(input, extensionRegistry);
      }
    };

    public static Parser<PConflictResolverTypeEntry> parser() {
      return PARSER;
    }

    @Override
    public Parser<PConflictResolverTypeEntry> getParserForType() {
      return PARSER;
    }

    @Override
    public PConflictResolverTypeEntry getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read view over four required int32 fields, shared by PConflictSeperationTypeEntry and its
   * Builder.
   */
  public interface PConflictSeperationTypeEntryOrBuilder extends
      // @@protoc_insertion_point(interface_extends:VerifierInst.PConflictSeperationTypeEntry)
      MessageOrBuilder {

    /**
     * <code>required int32 var_occurance = 1;</code>
     */
    boolean hasVarOccurance();
    /**
     * <code>required int32 var_occurance = 1;</code>
     */
    int getVarOccurance();

    /**
     * <code>required int32 new_index = 2;</code>
     */
    boolean hasNewIndex();
    /**
     * <code>required int32 new_index = 2;</code>
     */
    int getNewIndex();

    /**
     * <code>required int32 start_index = 3;</code>
     */
    boolean hasStartIndex();
    /**
     * <code>required int32 start_index = 3;</code>
     */
    int getStartIndex();

    /**
     * <code>required int32 end_index = 4;</code>
     */
    boolean hasEndIndex();
    /**
     * <code>required int32 end_index = 4;</code>
     */
    int getEndIndex();
  }
  /**
   * Protobuf type {@code VerifierInst.PConflictSeperationTypeEntry}
   */
  public  static final class PConflictSeperationTypeEntry extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:VerifierInst.PConflictSeperationTypeEntry)
      PConflictSeperationTypeEntryOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use PConflictSeperationTypeEntry.newBuilder() to construct.
    private PConflictSeperationTypeEntry(GeneratedMessageV3.Builder<?> builder) {
      // Used by buildPartial; the superclass constructor takes the builder's unknown fields before
      // the four ints and their bits are copied.
      super(builder);
    }
    /**
     * No field needs a non-zero default, so all four ints start at 0 with their presence bits
     * clear.
     */
    private PConflictSeperationTypeEntry() {
    }

    @Override
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Lets the runtime create a blank instance through the private constructor.
      return new PConflictSeperationTypeEntry();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return unknownFields;
    }
    /**
     * Reading constructor with the same loop as the other messages, here over four varint fields;
     * a failure attaches the partly read message to the exception.
     */
    private PConflictSeperationTypeEntry(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A null registry is refused before any reading starts.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // End of input ends the loop; a missing field is not an error here, only later in the
            // required-field check.
            case 0:
              done = true;
              break;
            default: {
              // Unknown tags are kept for rewriting; an end-group tag stops the loop.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 8 is field 1 as varint; fields 2, 3 and 4 follow the same rule and give tags 16,
            // 24 and 32.
            case 8: {
              bitField0_ |= 0x00000001;
              // A repeated tag overwrites the earlier value, so the last occurrence in the input
              // wins.
              varOccurance_ = input.readInt32();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              newIndex_ = input.readInt32();
              break;
            }
            case 24: {
              bitField0_ |= 0x00000004;
              startIndex_ = input.readInt32();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              endIndex_ = input.readInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partial message travels with the exception so a builder can merge what was read.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Unknown fields are installed whether or not parsing succeeded.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Descriptor at position 1 of the file's message types, set in the outer static block.
      return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationTypeEntry_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The reflection table is bound to this class and its Builder on first use.
      return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationTypeEntry_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PConflictSeperationTypeEntry.class, Builder.class);
    }

    /**
     * Bits 0x1, 0x2, 0x4 and 0x8 mark var_occurance, new_index, start_index and end_index,
     * following field order.
     */
    private int bitField0_;
    public static final int VAR_OCCURANCE_FIELD_NUMBER = 1;
    private int varOccurance_;
    /**
     * <code>required int32 var_occurance = 1;</code>
     */
    public boolean hasVarOccurance() {
      // Reads presence from the bit, so a field set to 0 still counts as present.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 var_occurance = 1;</code>
     */
    public int getVarOccurance() {
      return varOccurance_;
    }

    public static final int NEW_INDEX_FIELD_NUMBER = 2;
    private int newIndex_;
    /**
     * <code>required int32 new_index = 2;</code>
     */
    public boolean hasNewIndex() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int32 new_index = 2;</code>
     */
    public int getNewIndex() {
      return newIndex_;
    }

    public static final int START_INDEX_FIELD_NUMBER = 3;
    private int startIndex_;
    /**
     * <code>required int32 start_index = 3;</code>
     */
    public boolean hasStartIndex() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int32 start_index = 3;</code>
     */
    public int getStartIndex() {
      return startIndex_;
    }

    public static final int END_INDEX_FIELD_NUMBER = 4;
    private int endIndex_;
    /**
     * <code>required int32 end_index = 4;</code>
     */
    public boolean hasEndIndex() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required int32 end_index = 4;</code>
     */
    public int getEndIndex() {
      return endIndex_;
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      // Cached result of an earlier call is returned at once; -1 means the four checks have not
      // run yet.
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // All four fields are required; the first missing one stops the check and caches 0, so a
      // later call returns false without testing again.
      if (!hasVarOccurance()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasNewIndex()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasStartIndex()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasEndIndex()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Writes each present field in order 1 to 4; with all four set to values from 0 to 127 the
      // message body is 8 bytes, two per field, plus any unknown fields.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt32(1, varOccurance_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt32(2, newIndex_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeInt32(3, startIndex_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeInt32(4, endIndex_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // The size is computed once and kept, since no field changes after construction.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        // A negative value here costs 11 bytes, since int32 varints sign-extend to ten bytes plus
        // the tag.
        size += CodedOutputStream
          .computeInt32Size(1, varOccurance_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(2, newIndex_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(3, startIndex_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(4, endIndex_);
      }
      // Unknown fields add their own encoded size, matching what writeTo emits.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // An object of another class falls back to the superclass's descriptor-based comparison.
      if (!(obj instanceof PConflictSeperationTypeEntry)) {
        return super.equals(obj);
      }
      PConflictSeperationTypeEntry other = (PConflictSeperationTypeEntry) obj;

      // Each field is compared first by presence and then, only when present, by value.
      if (hasVarOccurance() != other.hasVarOccurance()) return false;
      if (hasVarOccurance()) {
        if (getVarOccurance()
            != other.getVarOccurance()) return false;
      }
      if (hasNewIndex() != other.hasNewIndex()) return false;
      if (hasNewIndex()) {
        if (getNewIndex()
            != other.getNewIndex()) return false;
      }
      if (hasStartIndex() != other.hasStartIndex()) return false;
      if (hasStartIndex()) {
        if (getStartIndex()
            != other.getStartIndex()) return false;
      }
      if (hasEndIndex() != other.hasEndIndex()) return false;
      if (hasEndIndex()) {
        if (getEndIndex()
            != other.getEndIndex()) return false;
      }
      // Unrecognised data also has to match for equality.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // 0 means not yet computed, so a hash that is really 0 is recomputed each time.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Mixes the descriptor hash with each present field's number and value, so only present
      // fields count, as in equals.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasVarOccurance()) {
        hash = (37 * hash) + VAR_OCCURANCE_FIELD_NUMBER;
        hash = (53 * hash) + getVarOccurance();
      }
      if (hasNewIndex()) {
        hash = (37 * hash) + NEW_INDEX_FIELD_NUMBER;
        hash = (53 * hash) + getNewIndex();
      }
      if (hasStartIndex()) {
        hash = (37 * hash) + START_INDEX_FIELD_NUMBER;
        hash = (53 * hash) + getStartIndex();
      }
      if (hasEndIndex()) {
        hash = (37 * hash) + END_INDEX_FIELD_NUMBER;
        hash = (53 * hash) + getEndIndex();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Each parseFrom overload checks required fields afterwards and throws when any of the four is
     * absent.
     */
    public static PConflictSeperationTypeEntry parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictSeperationTypeEntry parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictSeperationTypeEntry parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictSeperationTypeEntry parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictSeperationTypeEntry parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictSeperationTypeEntry parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * An I/O failure surfaces here as IOException rather than being wrapped.
     */
    public static PConflictSeperationTypeEntry parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictSeperationTypeEntry parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads one length-prefixed message; returns null if the stream is already at its end.
     */
    public static PConflictSeperationTypeEntry parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PConflictSeperationTypeEntry parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PConflictSeperationTypeEntry parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictSeperationTypeEntry parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from the default instance, giving a builder with every field unset.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(PConflictSeperationTypeEntry prototype) {
      // Copies the present fields of the prototype into a new builder.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance needs no copying, so it gets a bare Builder.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // The parent builder is notified through onChanged when this nested builder changes.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code VerifierInst.PConflictSeperationTypeEntry}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:VerifierInst.PConflictSeperationTypeEntry)
        PConflictSeperationTypeEntryOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationTypeEntry_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationTypeEntry_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PConflictSeperationTypeEntry.class, Builder.class);
      }

      // Construct using VerifierInstProto.PConflictSeperationTypeEntry.newBuilder()
      private Builder() {
        // Construction leaves every field unset with its presence bit clear.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (PConflictSeperationTypeEntry.alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // Resets all four fields to 0 and clears all four presence bits.
        super.clear();
        varOccurance_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        newIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        startIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        endIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationTypeEntry_descriptor;
      }

      @Override
      public PConflictSeperationTypeEntry getDefaultInstanceForType() {
        return PConflictSeperationTypeEntry.getDefaultInstance();
      }

      @Override
      public PConflictSeperationTypeEntry build() {
        // Fails unless all four fields are set; for example a builder with var_occurance,
        // new_index and start_index but no end_index throws UninitializedMessageException.
        PConflictSeperationTypeEntry result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public PConflictSeperationTypeEntry buildPartial() {
        // Builder and message use the same bit layout here, so each present field is copied
        // together with its own bit and absent ones stay 0.
        PConflictSeperationTypeEntry result = new PConflictSeperationTypeEntry(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.varOccurance_ = varOccurance_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.newIndex_ = newIndex_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.startIndex_ = startIndex_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.endIndex_ = endIndex_;
          to_bitField0_ |= 0x00000008;
        }
        result.bitField0_ = to_bitField0_;
        // Tells the base builder that a message was produced from this state.
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // Returns a separate builder holding the same values and presence bits.
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A message of this same type is merged through the typed method below; other messages are
        // merged reflectively.
        if (other instanceof PConflictSeperationTypeEntry) {
          return mergeFrom((PConflictSeperationTypeEntry)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PConflictSeperationTypeEntry other) {
        // Merging the default instance returns at once without marking a change.
        if (other == PConflictSeperationTypeEntry.getDefaultInstance()) return this;
        // Only fields present in other overwrite this builder; for example merging a message with
        // only start_index 4 into a builder holding start_index 1 and end_index 9 leaves start 4,
        // end 9.
        if (other.hasVarOccurance()) {
          setVarOccurance(other.getVarOccurance());
        }
        if (other.hasNewIndex()) {
          setNewIndex(other.getNewIndex());
        }
        if (other.hasStartIndex()) {
          setStartIndex(other.getStartIndex());
        }
        if (other.hasEndIndex()) {
          setEndIndex(other.getEndIndex());
        }
        // Unknown fields are merged into the existing set.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Recomputed on every call, since builder fields can still change.
        if (!hasVarOccurance()) {
          return false;
        }
        if (!hasNewIndex()) {
          return false;
        }
        if (!hasStartIndex()) {
          return false;
        }
        if (!hasEndIndex()) {
          return false;
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Parses without the required-field check; on failure the partial message from the
        // exception is still merged before the exception leaves.
        PConflictSeperationTypeEntry parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PConflictSeperationTypeEntry) e.getUnfinishedMessage();
          // An I/O cause is rethrown as IOException, any other failure as the parse exception.
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Same bit layout as the message: 0x1, 0x2, 0x4 and 0x8 for fields 1 to 4.
       */
      private int bitField0_;

      private int varOccurance_ ;
      /**
       * <code>required int32 var_occurance = 1;</code>
       */
      public boolean hasVarOccurance() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required int32 var_occurance = 1;</code>
       */
      public int getVarOccurance() {
        return varOccurance_;
      }
      /**
       * <code>required int32 var_occurance = 1;</code>
       */
      public Builder setVarOccurance(int value) {
        // Sets presence even when the value is 0, then notifies any parent builder.
        bitField0_ |= 0x00000001;
        varOccurance_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 var_occurance = 1;</code>
       */
      public Builder clearVarOccurance() {
        // Clears presence and restores 0, so build reports the field as missing again.
        bitField0_ = (bitField0_ & ~0x00000001);
        varOccurance_ = 0;
        onChanged();
        return this;
      }

      private int newIndex_ ;
      /**
       * <code>required int32 new_index = 2;</code>
       */
      public boolean hasNewIndex() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>required int32 new_index = 2;</code>
       */
      public int getNewIndex() {
        return newIndex_;
      }
      /**
       * <code>required int32 new_index = 2;</code>
       */
      public Builder setNewIndex(int value) {
        // Presence bit 0x2 is set along with the value, then the parent is notified.
        bitField0_ |= 0x00000002;
        newIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 new_index = 2;</code>
       */
      public Builder clearNewIndex() {
        bitField0_ = (bitField0_ & ~0x00000002);
        newIndex_ = 0;
        onChanged();
        return this;
      }

      private int startIndex_ ;
      /**
       * <code>required int32 start_index = 3;</code>
       */
      public boolean hasStartIndex() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>required int32 start_index = 3;</code>
       */
      public int getStartIndex() {
        return startIndex_;
      }
      /**
       * <code>required int32 start_index = 3;</code>
       */
      public Builder setStartIndex(int value) {
        // Presence bit 0x4 is set along with the value, then the parent is notified.
        bitField0_ |= 0x00000004;
        startIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 start_index = 3;</code>
       */
      public Builder clearStartIndex() {
        bitField0_ = (bitField0_ & ~0x00000004);
        startIndex_ = 0;
        onChanged();
        return this;
      }

      private int endIndex_ ;
      /**
       * <code>required int32 end_index = 4;</code>
       */
      public boolean hasEndIndex() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>required int32 end_index = 4;</code>
       */
      public int getEndIndex() {
        return endIndex_;
      }
      /**
       * <code>required int32 end_index = 4;</code>
       */
      public Builder setEndIndex(int value) {
        // Presence bit 0x8 is set along with the value, then the parent is notified.
        bitField0_ |= 0x00000008;
        endIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 end_index = 4;</code>
       */
      public Builder clearEndIndex() {
        bitField0_ = (bitField0_ & ~0x00000008);
        endIndex_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:VerifierInst.PConflictSeperationTypeEntry)
    }

    // @@protoc_insertion_point(class_scope:VerifierInst.PConflictSeperationTypeEntry)
    private static final PConflictSeperationTypeEntry DEFAULT_INSTANCE;
    static {
      // All four fields are absent in the default instance; newBuilder, toBuilder and mergeFrom
      // compare against it by identity.
      DEFAULT_INSTANCE = new PConflictSeperationTypeEntry();
    }

    public static PConflictSeperationTypeEntry getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Every parse path of this class ends in parsePartialFrom, which runs the reading constructor;
     * required fields are checked by the callers that need them.
     */
    @Deprecated public static final Parser<PConflictSeperationTypeEntry>
        PARSER = new AbstractParser<PConflictSeperationTypeEntry>() {
      @Override
      public PConflictSeperationTypeEntry parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
          return new PConflictSeperationTypeEntry(input, extensionRegistry);
      }
    };

    public static Parser<PConflictSeperationTypeEntry> parser() {
      return PARSER;
    }

    @Override
    public Parser<PConflictSeperationTypeEntry> getParserForType() {
      return PARSER;
    }

    @Override
    public PConflictSeperationTypeEntry getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read view of one required orig_local_index and a repeated list of PConflictSeperationTypeEntry
   * elements, offered both as messages and as OrBuilder views.
   */
  public interface PConflictSeperationVarEntryOrBuilder extends
      // @@protoc_insertion_point(interface_extends:VerifierInst.PConflictSeperationVarEntry)
      MessageOrBuilder {

    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    boolean hasOrigLocalIndex();
    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    int getOrigLocalIndex();

    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    List<PConflictSeperationTypeEntry>
        getNewIndicesList();
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    PConflictSeperationTypeEntry getNewIndices(int index);
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    int getNewIndicesCount();
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    List<? extends PConflictSeperationTypeEntryOrBuilder>
        getNewIndicesOrBuilderList();
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    PConflictSeperationTypeEntryOrBuilder getNewIndicesOrBuilder(
        int index);
  }
  /**
   * Protobuf type {@code VerifierInst.PConflictSeperationVarEntry}
   */
  public  static final class PConflictSeperationVarEntry extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:VerifierInst.PConflictSeperationVarEntry)
      PConflictSeperationVarEntryOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use PConflictSeperationVarEntry.newBuilder() to construct.
    private PConflictSeperationVarEntry(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    private PConflictSeperationVarEntry() {
      // The list starts as the shared empty list; the reader swaps in an ArrayList only when at
      // least one element arrives, so messages without elements allocate no list.
      newIndices_ = Collections.emptyList();
    }

    @Override
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Lets the runtime create a blank instance with an empty list.
      return new PConflictSeperationVarEntry();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return unknownFields;
    }
    private PConflictSeperationVarEntry(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts from the no-argument constructor, so the list begins empty and immutable.
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Local bit 0x2 records whether this parse has already replaced the shared empty list with a
      // growable one.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 8: {
              bitField0_ |= 0x00000001;
              origLocalIndex_ = input.readInt32();
              break;
            }
            // Tag 18 is field 2 with wire type 2, length-delimited, since 2 << 3 | 2 = 18.
            case 18: {
              // On the first element a new ArrayList replaces the shared empty list, which cannot
              // be added to; later elements reuse it.
              if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                newIndices_ = new ArrayList<PConflictSeperationTypeEntry>();
                mutable_bitField0_ |= 0x00000002;
              }
              // readMessage reads the length prefix and parses the nested element with
              // PConflictSeperationTypeEntry's parser; elements keep their input order.
              newIndices_.add(
                  input.readMessage(PConflictSeperationTypeEntry.PARSER, extensionRegistry));
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // The list is wrapped read-only in the finally block, so even a partial message handed out
        // through an exception cannot have its list changed.
        if (((mutable_bitField0_ & 0x00000002) != 0)) {
          newIndices_ = Collections.unmodifiableList(newIndices_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationVarEntry_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationVarEntry_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PConflictSeperationVarEntry.class, Builder.class);
    }

    /**
     * Only orig_local_index needs a presence bit (0x1); the list's presence is simply its size.
     */
    private int bitField0_;
    public static final int ORIG_LOCAL_INDEX_FIELD_NUMBER = 1;
    private int origLocalIndex_;
    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    public boolean hasOrigLocalIndex() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    public int getOrigLocalIndex() {
      return origLocalIndex_;
    }

    public static final int NEW_INDICES_FIELD_NUMBER = 2;
    private List<PConflictSeperationTypeEntry> newIndices_;
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    public List<PConflictSeperationTypeEntry> getNewIndicesList() {
      // Returns the stored list itself without copying; it is the list held by this message, not a
      // snapshot.
      return newIndices_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    public List<? extends PConflictSeperationTypeEntryOrBuilder>
        getNewIndicesOrBuilderList() {
      // The same list serves as the OrBuilder view because every element, being a message,
      // implements the OrBuilder interface.
      return newIndices_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    public int getNewIndicesCount() {
      // Count of elements; 0 for a message that never received any.
      return newIndices_.size();
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    public PConflictSeperationTypeEntry getNewIndices(int index) {
      // An index outside 0 to count-1 raises IndexOutOfBoundsException from the list.
      return newIndices_.get(index);
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
     */
    public PConflictSeperationTypeEntryOrBuilder getNewIndicesOrBuilder(
        int index) {
      return newIndices_.get(index);
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Besides the required index, each nested element must be complete too. One element lacking
      // end_index makes this whole message incomplete; an empty list passes.
      if (!hasOrigLocalIndex()) {
        memoizedIsInitialized = 0;
        return false;
      }
      for (int i = 0; i < getNewIndicesCount(); i++) {
        if (!getNewIndices(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // orig_local_index is written only when its presence bit is set.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt32(1, origLocalIndex_);
      }
      // Each element becomes its own field-2 record, written in list order, so order survives a
      // round trip.
      for (int i = 0; i < newIndices_.size(); i++) {
        output.writeMessage(2, newIndices_.get(i));
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(1, origLocalIndex_);
      }
      for (int i = 0; i < newIndices_.size(); i++) {
        // Each element costs its tag byte, its length prefix and its own size; an element whose
        // body is 8 bytes costs 1 + 1 + 8 = 10.
        size += CodedOutputStream
          .computeMessageSize(2, newIndices_.get(i));
      }
      size += unknownFields.getSerializedSize();
      // The total is cached; the list cannot change afterwards, so it stays correct.
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // An object of another class is passed to the superclass's descriptor-based comparison.
      if (!(obj instanceof PConflictSeperationVarEntry)) {
        return super.equals(obj);
      }
      PConflictSeperationVarEntry other = (PConflictSeperationVarEntry) obj;

      if (hasOrigLocalIndex() != other.hasOrigLocalIndex()) return false;
      if (hasOrigLocalIndex()) {
        if (getOrigLocalIndex()
            != other.getOrigLocalIndex()) return false;
      }
      // Lists are compared element by element in order, so the same elements in another order make
      // the messages unequal.
      if (!getNewIndicesList()
          .equals(other.getNewIndicesList())) return false;
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasOrigLocalIndex()) {
        hash = (37 * hash) + ORIG_LOCAL_INDEX_FIELD_NUMBER;
        hash = (53 * hash) + getOrigLocalIndex();
      }
      // An empty list adds nothing to the hash, consistent with equals, where two empty lists
      // match.
      if (getNewIndicesCount() > 0) {
        hash = (37 * hash) + NEW_INDICES_FIELD_NUMBER;
        // The list's hash combines its elements' hashes in order.
        hash = (53 * hash) + getNewIndicesList().hashCode();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * parseFrom overloads check required fields, including those of each nested element, and throw
     * when any is missing.
     */
    public static PConflictSeperationVarEntry parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictSeperationVarEntry parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictSeperationVarEntry parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictSeperationVarEntry parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictSeperationVarEntry parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictSeperationVarEntry parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream I/O failures surface as IOException.
     */
    public static PConflictSeperationVarEntry parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictSeperationVarEntry parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads one length-prefixed message, or returns null at the end of the stream.
     */
    public static PConflictSeperationVarEntry parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PConflictSeperationVarEntry parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PConflictSeperationVarEntry parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictSeperationVarEntry parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance, so the builder's list is the shared empty one.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(PConflictSeperationVarEntry prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // A non-default message is copied through mergeFrom, which shares its list rather than
      // copying it element by element.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // The parent builder is told of later changes to this nested builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code VerifierInst.PConflictSeperationVarEntry}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:VerifierInst.PConflictSeperationVarEntry)
        PConflictSeperationVarEntryOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationVarEntry_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationVarEntry_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PConflictSeperationVarEntry.class, Builder.class);
      }

      // Construct using VerifierInstProto.PConflictSeperationVarEntry.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (PConflictSeperationVarEntry.alwaysUseFieldBuilders) {
          // When the runtime's alwaysUseFieldBuilders switch is on, the list is moved into a field
          // builder at once.
          getNewIndicesFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // The superclass clear resets unknown fields before this class resets its own.
        super.clear();
        origLocalIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        // Which branch runs depends on whether a field builder has taken over the list; once
        // created it stays and is cleared in place.
        if (newIndicesBuilder_ == null) {
          newIndices_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          newIndicesBuilder_.clear();
        }
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictSeperationVarEntry_descriptor;
      }

      @Override
      public PConflictSeperationVarEntry getDefaultInstanceForType() {
        return PConflictSeperationVarEntry.getDefaultInstance();
      }

      @Override
      public PConflictSeperationVarEntry build() {
        // Fails if orig_local_index is missing or any element is incomplete.
        PConflictSeperationVarEntry result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public PConflictSeperationVarEntry buildPartial() {
        // Copies orig_local_index with its bit, then hands the list to the message by one of two
        // routes depending on field-builder mode.
        PConflictSeperationVarEntry result = new PConflictSeperationVarEntry(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.origLocalIndex_ = origLocalIndex_;
          to_bitField0_ |= 0x00000001;
        }
        // Without a field builder the list is frozen and given to the message. Clearing bit 0x2
        // makes the builder copy the list before its next change, so the built message's list is
        // never changed later.
        if (newIndicesBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0)) {
            newIndices_ = Collections.unmodifiableList(newIndices_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.newIndices_ = newIndices_;
        } else {
          // In field-builder mode the list is produced from the field builder's messages and
          // nested builders.
          result.newIndices_ = newIndicesBuilder_.build();
        }
        // Only orig_local_index maps to a message bit; builder bit 0x2 concerns list mutability
        // and is not carried over.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // Returns a separate builder with the same field values.
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // Same-type messages take the typed merge below; others are merged reflectively.
        if (other instanceof PConflictSeperationVarEntry) {
          return mergeFrom((PConflictSeperationVarEntry)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PConflictSeperationVarEntry other) {
        // Merging the default instance changes nothing and returns at once.
        if (other == PConflictSeperationVarEntry.getDefaultInstance()) return this;
        if (other.hasOrigLocalIndex()) {
          // orig_local_index is overwritten only when other has it set.
          setOrigLocalIndex(other.getOrigLocalIndex());
        }
        // This branch handles the plain-list mode, without a field builder.
        if (newIndicesBuilder_ == null) {
          if (!other.newIndices_.isEmpty()) {
            // When this builder has no elements, other's list is shared as-is and bit 0x2 cleared,
            // so any later edit copies it first.
            if (newIndices_.isEmpty()) {
              newIndices_ = other.newIndices_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureNewIndicesIsMutable();
              // Otherwise other's elements are appended after this builder's own; for example 2
              // existing plus 3 from other gives 5, in that order.
              newIndices_.addAll(other.newIndices_);
            }
            onChanged();
          }
        } else {
          if (!other.newIndices_.isEmpty()) {
            // An empty field builder is discarded and other's list taken over the same way as
            // above; the field builder is re-created only when the runtime's switch is on.
            if (newIndicesBuilder_.isEmpty()) {
              newIndicesBuilder_.dispose();
              newIndicesBuilder_ = null;
              newIndices_ = other.newIndices_;
              bitField0_ = (bitField0_ & ~0x00000002);
              newIndicesBuilder_ = 
                PConflictSeperationVarEntry.alwaysUseFieldBuilders ?
                   getNewIndicesFieldBuilder() : null;
            } else {
              // A non-empty field builder appends other's elements after its own.
              newIndicesBuilder_.addAllMessages(other.newIndices_);
            }
          }
        }
        // Unknown fields from other are merged in, then any parent is notified.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        if (!hasOrigLocalIndex()) {
          return false;
        }
        // Each element is checked in turn; one incomplete element is enough to return false.
        for (int i = 0; i < getNewIndicesCount(); i++) {
          if (!getNewIndices(i).isInitialized()) {
            return false;
          }
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Partial parse results are merged even when the parse fails, before the exception leaves.
        PConflictSeperationVarEntry parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PConflictSeperationVarEntry) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x1 marks orig_local_index; bit 0x2 means newIndices_ is a private ArrayList this
       * builder may change.
       */
      private int bitField0_;

      private int origLocalIndex_ ;
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public boolean hasOrigLocalIndex() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public int getOrigLocalIndex() {
        return origLocalIndex_;
      }
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public Builder setOrigLocalIndex(int value) {
        // Sets presence even for 0 and notifies any parent builder.
        bitField0_ |= 0x00000001;
        origLocalIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public Builder clearOrigLocalIndex() {
        // Clears presence and restores 0.
        bitField0_ = (bitField0_ & ~0x00000001);
        origLocalIndex_ = 0;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared empty list with bit 0x2 clear, so the first change allocates a
       * private copy.
       */
      private List<PConflictSeperationTypeEntry> newIndices_ =
        Collections.emptyList();
      private void ensureNewIndicesIsMutable() {
        // Copy on first write: while bit 0x2 is clear the current list may be shared with a built
        // message or another message, so it is copied into a new ArrayList before any change.
        if (!((bitField0_ & 0x00000002) != 0)) {
          newIndices_ = new ArrayList<PConflictSeperationTypeEntry>(newIndices_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * Created only when nested builders are requested; from then on it owns the elements and
       * newIndices_ is set to null, which is why each accessor tests this field first.
       */
      private RepeatedFieldBuilderV3<
          PConflictSeperationTypeEntry, PConflictSeperationTypeEntry.Builder, PConflictSeperationTypeEntryOrBuilder> newIndicesBuilder_;

      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public List<PConflictSeperationTypeEntry> getNewIndicesList() {
        if (newIndicesBuilder_ == null) {
          // Wrapped read-only so callers cannot change the list around the copy-on-write bit.
          return Collections.unmodifiableList(newIndices_);
        } else {
          // In field-builder mode the list is produced by the field builder.
          return newIndicesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public int getNewIndicesCount() {
        // Count comes from whichever holder currently owns the elements.
        if (newIndicesBuilder_ == null) {
          return newIndices_.size();
        } else {
          return newIndicesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public PConflictSeperationTypeEntry getNewIndices(int index) {
        // Reads from whichever holder owns the elements; an out-of-range index throws.
        if (newIndicesBuilder_ == null) {
          return newIndices_.get(index);
        } else {
          return newIndicesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder setNewIndices(
          int index, PConflictSeperationTypeEntry value) {
        if (newIndicesBuilder_ == null) {
          // Null is refused before the list is copied, so a failed call leaves the builder
          // unchanged.
          if (value == null) {
            throw new NullPointerException();
          }
          // The copy happens before set, so a list shared with a built message is never changed.
          ensureNewIndicesIsMutable();
          newIndices_.set(index, value);
          onChanged();
        } else {
          // In field-builder mode the field builder replaces the element at that position.
          newIndicesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder setNewIndices(
          int index, PConflictSeperationTypeEntry.Builder builderForValue) {
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          // The nested builder is built at once, so its four required fields must already be set
          // or build throws here.
          newIndices_.set(index, builderForValue.build());
          onChanged();
        } else {
          newIndicesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(PConflictSeperationTypeEntry value) {
        // Null elements are refused in list mode before anything is changed.
        if (newIndicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          // Copies the list if needed, then appends at the end.
          ensureNewIndicesIsMutable();
          newIndices_.add(value);
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(
          int index, PConflictSeperationTypeEntry value) {
        if (newIndicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNewIndicesIsMutable();
          // Inserts at index, shifting later elements right; an index beyond the size throws.
          newIndices_.add(index, value);
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(
          PConflictSeperationTypeEntry.Builder builderForValue) {
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          // build is called on the nested builder first, so an incomplete element throws before
          // the list changes.
          newIndices_.add(builderForValue.build());
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(
          int index, PConflictSeperationTypeEntry.Builder builderForValue) {
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          // Builds the element, then inserts it at index.
          newIndices_.add(index, builderForValue.build());
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder addAllNewIndices(
          Iterable<? extends PConflictSeperationTypeEntry> values) {
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          // The library helper appends each value in iteration order.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, newIndices_);
          onChanged();
        } else {
          // In field-builder mode the field builder appends all values.
          newIndicesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder clearNewIndices() {
        if (newIndicesBuilder_ == null) {
          // Swaps back to the shared empty list instead of clearing in place, because the current
          // list may be shared with a built message.
          newIndices_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          // In field-builder mode the field builder clears its own elements.
          newIndicesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public Builder removeNewIndices(int index) {
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          // The list is copied first if shared, so removal never affects a message already built
          // from this builder.
          newIndices_.remove(index);
          onChanged();
        } else {
          newIndicesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public PConflictSeperationTypeEntry.Builder getNewIndicesBuilder(
          int index) {
        // Switches the builder to field-builder mode for good, then returns the nested builder at
        // index; edits to it are seen by later build calls.
        return getNewIndicesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public PConflictSeperationTypeEntryOrBuilder getNewIndicesOrBuilder(
          int index) {
        // Returns a message or a nested builder, whichever the current holder keeps at that
        // position.
        if (newIndicesBuilder_ == null) {
          return newIndices_.get(index);
        } else {
          return newIndicesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public List<? extends PConflictSeperationTypeEntryOrBuilder>
           getNewIndicesOrBuilderList() {
        // In field-builder mode the view can contain live nested builders; otherwise it is a
        // read-only view of the list.
        if (newIndicesBuilder_ != null) {
          return newIndicesBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(newIndices_);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public PConflictSeperationTypeEntry.Builder addNewIndicesBuilder() {
        // Appends an empty nested builder and returns it for filling; its four required fields
        // must be set, or building the outer message fails.
        return getNewIndicesFieldBuilder().addBuilder(
            PConflictSeperationTypeEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public PConflictSeperationTypeEntry.Builder addNewIndicesBuilder(
          int index) {
        // Inserts an empty nested builder at index and returns it.
        return getNewIndicesFieldBuilder().addBuilder(
            index, PConflictSeperationTypeEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationTypeEntry new_indices = 2;</code>
       */
      public List<PConflictSeperationTypeEntry.Builder>
           getNewIndicesBuilderList() {
        // Returns the nested builders for every element, switching to field-builder mode if
        // needed.
        return getNewIndicesFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilderV3<
          PConflictSeperationTypeEntry, PConflictSeperationTypeEntry.Builder, PConflictSeperationTypeEntryOrBuilder>
          getNewIndicesFieldBuilder() {
        // Created at most once. It receives the current list with its mutability bit, so it knows
        // whether it may change that list in place; the list field is then nulled so only one
        // holder of the elements remains.
        if (newIndicesBuilder_ == null) {
          newIndicesBuilder_ = new RepeatedFieldBuilderV3<
              PConflictSeperationTypeEntry, PConflictSeperationTypeEntry.Builder, PConflictSeperationTypeEntryOrBuilder>(
                  newIndices_,
                  ((bitField0_ & 0x00000002) != 0),
                  getParentForChildren(),
                  isClean());
          // From here on, every list operation goes through the field builder.
          newIndices_ = null;
        }
        return newIndicesBuilder_;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:VerifierInst.PConflictSeperationVarEntry)
    }

    // @@protoc_insertion_point(class_scope:VerifierInst.PConflictSeperationVarEntry)
    private static final PConflictSeperationVarEntry DEFAULT_INSTANCE;
    static {
      // The default instance has no orig_local_index and an empty list.
      DEFAULT_INSTANCE = new PConflictSeperationVarEntry();
    }

    public static PConflictSeperationVarEntry getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Every parse path of this class ends in parsePartialFrom; nested elements are read through
     * PConflictSeperationTypeEntry's parser.
     */
    @Deprecated public static final Parser<PConflictSeperationVarEntry>
        PARSER = new AbstractParser<PConflictSeperationVarEntry>() {
      @Override
      public PConflictSeperationVarEntry parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
          // Each call creates a new message from the stream's current position.
          return new PConflictSeperationVarEntry(input, extensionRegistry);
      }
    };

    public static Parser<PConflictSeperationVarEntry> parser() {
      return PARSER;
    }

    @Override
    public Parser<PConflictSeperationVarEntry> getParserForType() {
      return PARSER;
    }

    @Override
    public PConflictSeperationVarEntry getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read view of a required orig_local_index, a repeated list of PConflictResolverTypeEntry
   * elements and an optional relocated flag.
   */
  public interface PConflictResolverInstEntryOrBuilder extends
      // @@protoc_insertion_point(interface_extends:VerifierInst.PConflictResolverInstEntry)
      MessageOrBuilder {

    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    boolean hasOrigLocalIndex();
    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    int getOrigLocalIndex();

    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    List<PConflictResolverTypeEntry>
        getNewIndicesList();
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    PConflictResolverTypeEntry getNewIndices(int index);
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    int getNewIndicesCount();
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    List<? extends PConflictResolverTypeEntryOrBuilder>
        getNewIndicesOrBuilderList();
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    PConflictResolverTypeEntryOrBuilder getNewIndicesOrBuilder(
        int index);

    /**
     * <code>optional bool relocated = 3;</code>
     */
    boolean hasRelocated();
    /**
     * <code>optional bool relocated = 3;</code>
     */
    boolean getRelocated();
  }
  /**
   * Protobuf type {@code VerifierInst.PConflictResolverInstEntry}
   */
  public  static final class PConflictResolverInstEntry extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:VerifierInst.PConflictResolverInstEntry)
      PConflictResolverInstEntryOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use PConflictResolverInstEntry.newBuilder() to construct.
    private PConflictResolverInstEntry(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    private PConflictResolverInstEntry() {
      // The list starts as the shared empty list; relocated starts false and unset.
      newIndices_ = Collections.emptyList();
    }

    @Override
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Lets the runtime create a blank instance.
      return new PConflictResolverInstEntry();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return unknownFields;
    }
    private PConflictResolverInstEntry(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts from the no-argument constructor, so an absent list stays the shared empty one.
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Local bit 0x2 records whether the list has been made growable during this parse.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 8 is field 1 as varint; the last occurrence wins.
            case 8: {
              bitField0_ |= 0x00000001;
              origLocalIndex_ = input.readInt32();
              break;
            }
            // Tag 18 is field 2, length-delimited; each occurrence adds one nested element.
            case 18: {
              // The first element swaps the shared empty list for a new ArrayList.
              if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                newIndices_ = new ArrayList<PConflictResolverTypeEntry>();
                mutable_bitField0_ |= 0x00000002;
              }
              // Each element is parsed by PConflictResolverTypeEntry's parser, so an unknown
              // local_type inside it is kept there as an unknown field.
              newIndices_.add(
                  input.readMessage(PConflictResolverTypeEntry.PARSER, extensionRegistry));
              break;
            }
            // Tag 24 is field 3 as varint; readBool treats any non-zero varint as true.
            case 24: {
              // In the message, relocated uses bit 0x2, since the repeated field needs no presence
              // bit; the builder keeps it at 0x4 instead.
              bitField0_ |= 0x00000002;
              relocated_ = input.readBool();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // The list is frozen in the finally block, even for a partial message.
        if (((mutable_bitField0_ & 0x00000002) != 0)) {
          newIndices_ = Collections.unmodifiableList(newIndices_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInstEntry_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInstEntry_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PConflictResolverInstEntry.class, Builder.class);
    }

    /**
     * Message presence bits: 0x1 for orig_local_index, 0x2 for relocated.
     */
    private int bitField0_;
    public static final int ORIG_LOCAL_INDEX_FIELD_NUMBER = 1;
    private int origLocalIndex_;
    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    public boolean hasOrigLocalIndex() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 orig_local_index = 1;</code>
     */
    public int getOrigLocalIndex() {
      return origLocalIndex_;
    }

    public static final int NEW_INDICES_FIELD_NUMBER = 2;
    private List<PConflictResolverTypeEntry> newIndices_;
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    public List<PConflictResolverTypeEntry> getNewIndicesList() {
      // Returns the stored list itself without copying.
      return newIndices_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    public List<? extends PConflictResolverTypeEntryOrBuilder>
        getNewIndicesOrBuilderList() {
      return newIndices_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    public int getNewIndicesCount() {
      // Count of elements; 0 when none were read or added.
      return newIndices_.size();
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    public PConflictResolverTypeEntry getNewIndices(int index) {
      return newIndices_.get(index);
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
     */
    public PConflictResolverTypeEntryOrBuilder getNewIndicesOrBuilder(
        int index) {
      return newIndices_.get(index);
    }

    public static final int RELOCATED_FIELD_NUMBER = 3;
    private boolean relocated_;
    /**
     * <code>optional bool relocated = 3;</code>
     */
    public boolean hasRelocated() {
      // relocated is optional: an unset field reads false from getRelocated, just as one set to
      // false, and only this method tells the two apart.
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional bool relocated = 3;</code>
     */
    public boolean getRelocated() {
      return relocated_;
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // orig_local_index is required; relocated is optional and not checked.
      if (!hasOrigLocalIndex()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Every nested element must have both local_index and local_type; an empty list passes.
      for (int i = 0; i < getNewIndicesCount(); i++) {
        if (!getNewIndices(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields are written in field-number order: index, list, then flag.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt32(1, origLocalIndex_);
      }
      // Each element becomes its own field-2 record, in list order.
      for (int i = 0; i < newIndices_.size(); i++) {
        output.writeMessage(2, newIndices_.get(i));
      }
      // relocated is written only when present, even if false.
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeBool(3, relocated_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // The size adds up each present field the same way writeTo emits it.
      if (((bitField0_ & 0x00000001) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(1, origLocalIndex_);
      }
      for (int i = 0; i < newIndices_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(2, newIndices_.get(i));
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // A present bool always takes 2 bytes here: one tag byte and one value byte.
        size += CodedOutputStream
          .computeBoolSize(3, relocated_);
      }
      size += unknownFields.getSerializedSize();
      // The size is cached after the first computation.
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Objects of another class fall back to the superclass's descriptor-based comparison.
      if (!(obj instanceof PConflictResolverInstEntry)) {
        return super.equals(obj);
      }
      PConflictResolverInstEntry other = (PConflictResolverInstEntry) obj;

      if (hasOrigLocalIndex() != other.hasOrigLocalIndex()) return false;
      if (hasOrigLocalIndex()) {
        if (getOrigLocalIndex()
            != other.getOrigLocalIndex()) return false;
      }
      // Lists must match element by element in order.
      if (!getNewIndicesList()
          .equals(other.getNewIndicesList())) return false;
      // Presence of relocated must match, so an unset flag and a flag set to false make the
      // messages unequal.
      if (hasRelocated() != other.hasRelocated()) return false;
      if (hasRelocated()) {
        if (getRelocated()
            != other.getRelocated()) return false;
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasOrigLocalIndex()) {
        hash = (37 * hash) + ORIG_LOCAL_INDEX_FIELD_NUMBER;
        hash = (53 * hash) + getOrigLocalIndex();
      }
      // An empty list contributes nothing, consistent with equals.
      if (getNewIndicesCount() > 0) {
        hash = (37 * hash) + NEW_INDICES_FIELD_NUMBER;
        hash = (53 * hash) + getNewIndicesList().hashCode();
      }
      if (hasRelocated()) {
        hash = (37 * hash) + RELOCATED_FIELD_NUMBER;
        // hashBoolean maps true and false to fixed integers, so the hash does not depend on run or
        // platform.
        hash = (53 * hash) + Internal.hashBoolean(
            getRelocated());
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * parseFrom overloads reject input whose required fields, here or in any element, are missing.
     */
    public static PConflictResolverInstEntry parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverInstEntry parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictResolverInstEntry parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverInstEntry parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictResolverInstEntry parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverInstEntry parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * I/O failures surface as IOException rather than being wrapped.
     */
    public static PConflictResolverInstEntry parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictResolverInstEntry parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads one length-prefixed message, or returns null at the end of the stream.
     */
    public static PConflictResolverInstEntry parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PConflictResolverInstEntry parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PConflictResolverInstEntry parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictResolverInstEntry parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance, giving an empty builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(PConflictResolverInstEntry prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance gets a bare Builder; any other is merged into a new one.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // The parent builder is notified through onChanged when this one changes.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code VerifierInst.PConflictResolverInstEntry}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:VerifierInst.PConflictResolverInstEntry)
        PConflictResolverInstEntryOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInstEntry_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInstEntry_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PConflictResolverInstEntry.class, Builder.class);
      }

      // Construct using VerifierInstProto.PConflictResolverInstEntry.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (PConflictResolverInstEntry.alwaysUseFieldBuilders) {
          // When the runtime's switch is on, the list is moved into a field builder immediately.
          getNewIndicesFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // Builder bits in this class are 0x1 for orig_local_index, 0x2 for list mutability and 0x4
        // for relocated.
        super.clear();
        origLocalIndex_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        // Plain-list mode swaps back to the shared empty list; field-builder mode clears in place.
        if (newIndicesBuilder_ == null) {
          newIndices_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          newIndicesBuilder_.clear();
        }
        // relocated returns to false with its presence bit cleared.
        relocated_ = false;
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInstEntry_descriptor;
      }

      @Override
      public PConflictResolverInstEntry getDefaultInstanceForType() {
        return PConflictResolverInstEntry.getDefaultInstance();
      }

      @Override
      public PConflictResolverInstEntry build() {
        // Fails if orig_local_index is missing or any element is incomplete; relocated may be
        // absent.
        PConflictResolverInstEntry result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public PConflictResolverInstEntry buildPartial() {
        // Copies orig_local_index with bit 0x1, then transfers the list and the flag.
        PConflictResolverInstEntry result = new PConflictResolverInstEntry(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.origLocalIndex_ = origLocalIndex_;
          to_bitField0_ |= 0x00000001;
        }
        // In plain-list mode the list is frozen and shared with the message; clearing bit 0x2
        // forces a copy before the builder's next change.
        if (newIndicesBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0)) {
            newIndices_ = Collections.unmodifiableList(newIndices_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.newIndices_ = newIndices_;
        } else {
          // In field-builder mode the field builder produces the list.
          result.newIndices_ = newIndicesBuilder_.build();
        }
        // Builder bit 0x4 becomes message bit 0x2. For example builder bits 0x7 (index set, list
        // private, relocated set) give message bits 0x3.
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.relocated_ = relocated_;
          to_bitField0_ |= 0x00000002;
        }
        // The list bit is not part of the result, since the message tracks no presence for lists.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // Returns a separate builder with the same values and bits.
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // Same-type messages use the typed merge below; others are merged reflectively.
        if (other instanceof PConflictResolverInstEntry) {
          return mergeFrom((PConflictResolverInstEntry)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PConflictResolverInstEntry other) {
        // Merging the default instance returns at once.
        if (other == PConflictResolverInstEntry.getDefaultInstance()) return this;
        if (other.hasOrigLocalIndex()) {
          setOrigLocalIndex(other.getOrigLocalIndex());
        }
        // Plain-list mode: an empty list here takes other's list by sharing it; otherwise other's
        // elements are appended after this builder's own.
        if (newIndicesBuilder_ == null) {
          if (!other.newIndices_.isEmpty()) {
            if (newIndices_.isEmpty()) {
              newIndices_ = other.newIndices_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureNewIndicesIsMutable();
              newIndices_.addAll(other.newIndices_);
            }
            onChanged();
          }
        } else {
          // Field-builder mode: an empty field builder is discarded and replaced by other's list,
          // re-created only when the runtime's switch is on; otherwise other's elements are
          // appended.
          if (!other.newIndices_.isEmpty()) {
            if (newIndicesBuilder_.isEmpty()) {
              newIndicesBuilder_.dispose();
              newIndicesBuilder_ = null;
              newIndices_ = other.newIndices_;
              bitField0_ = (bitField0_ & ~0x00000002);
              newIndicesBuilder_ = 
                PConflictResolverInstEntry.alwaysUseFieldBuilders ?
                   getNewIndicesFieldBuilder() : null;
            } else {
              newIndicesBuilder_.addAllMessages(other.newIndices_);
            }
          }
        }
        // relocated is copied only when other has it set; for example merging other with relocated
        // true into this builder with relocated unset gives true and marks it present.
        if (other.hasRelocated()) {
          setRelocated(other.getRelocated());
        }
        // Unknown fields are merged in, then any parent is notified.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        if (!hasOrigLocalIndex()) {
          return false;
        }
        // Each element is checked in order; the first incomplete one returns false.
        for (int i = 0; i < getNewIndicesCount(); i++) {
          if (!getNewIndices(i).isInitialized()) {
            return false;
          }
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A partial parse result is merged even when parsing fails, before the exception leaves.
        PConflictResolverInstEntry parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PConflictResolverInstEntry) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Layout: 0x1 orig_local_index, 0x2 list is a private ArrayList, 0x4 relocated.
       */
      private int bitField0_;

      private int origLocalIndex_ ;
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public boolean hasOrigLocalIndex() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public int getOrigLocalIndex() {
        return origLocalIndex_;
      }
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public Builder setOrigLocalIndex(int value) {
        // Sets presence even for 0 and notifies any parent.
        bitField0_ |= 0x00000001;
        origLocalIndex_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 orig_local_index = 1;</code>
       */
      public Builder clearOrigLocalIndex() {
        bitField0_ = (bitField0_ & ~0x00000001);
        origLocalIndex_ = 0;
        onChanged();
        return this;
      }

      /**
       * Starts as the shared empty list with bit 0x2 clear.
       */
      private List<PConflictResolverTypeEntry> newIndices_ =
        Collections.emptyList();
      private void ensureNewIndicesIsMutable() {
        // Copy on first write: while bit 0x2 is clear the list may be shared, so it is copied
        // before any change.
        if (!((bitField0_ & 0x00000002) != 0)) {
          newIndices_ = new ArrayList<PConflictResolverTypeEntry>(newIndices_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * Once created it owns the elements and newIndices_ is set to null; every accessor checks it
       * first.
       */
      private RepeatedFieldBuilderV3<
          PConflictResolverTypeEntry, PConflictResolverTypeEntry.Builder, PConflictResolverTypeEntryOrBuilder> newIndicesBuilder_;

      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public List<PConflictResolverTypeEntry> getNewIndicesList() {
        // Read-only view in plain-list mode, so the copy-on-write rule cannot be bypassed.
        if (newIndicesBuilder_ == null) {
          return Collections.unmodifiableList(newIndices_);
        } else {
          return newIndicesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public int getNewIndicesCount() {
        if (newIndicesBuilder_ == null) {
          return newIndices_.size();
        } else {
          return newIndicesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public PConflictResolverTypeEntry getNewIndices(int index) {
        if (newIndicesBuilder_ == null) {
          return newIndices_.get(index);
        } else {
          return newIndicesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder setNewIndices(
          int index, PConflictResolverTypeEntry value) {
        // In plain-list mode null is refused before the list is copied.
        if (newIndicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNewIndicesIsMutable();
          newIndices_.set(index, value);
          onChanged();
        } else {
          newIndicesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder setNewIndices(
          int index, PConflictResolverTypeEntry.Builder builderForValue) {
        // The nested builder is built first, so an element missing local_index or local_type
        // throws here.
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          newIndices_.set(index, builderForValue.build());
          onChanged();
        } else {
          newIndicesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(PConflictResolverTypeEntry value) {
        // Null is refused, then the list is copied if shared and the element appended.
        if (newIndicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNewIndicesIsMutable();
          newIndices_.add(value);
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(
          int index, PConflictResolverTypeEntry value) {
        // Inserts at index after the null check and copy; an out-of-range index throws.
        if (newIndicesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureNewIndicesIsMutable();
          newIndices_.add(index, value);
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(
          PConflictResolverTypeEntry.Builder builderForValue) {
        // Builds the element from its builder and appends it.
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          newIndices_.add(builderForValue.build());
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder addNewIndices(
          int index, PConflictResolverTypeEntry.Builder builderForValue) {
        // Builds the element and inserts it at index.
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          newIndices_.add(index, builderForValue.build());
          onChanged();
        } else {
          newIndicesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder addAllNewIndices(
          Iterable<? extends PConflictResolverTypeEntry> values) {
        // The library helper appends each value in iteration order.
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, newIndices_);
          onChanged();
        } else {
          newIndicesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder clearNewIndices() {
        // Returns to the shared empty list instead of clearing a list that may be shared.
        if (newIndicesBuilder_ == null) {
          newIndices_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          newIndicesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public Builder removeNewIndices(int index) {
        // The list is copied first if shared, so removal does not affect an earlier built message.
        if (newIndicesBuilder_ == null) {
          ensureNewIndicesIsMutable();
          newIndices_.remove(index);
          onChanged();
        } else {
          newIndicesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public PConflictResolverTypeEntry.Builder getNewIndicesBuilder(
          int index) {
        // Enters field-builder mode for good and returns the nested builder at index.
        return getNewIndicesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public PConflictResolverTypeEntryOrBuilder getNewIndicesOrBuilder(
          int index) {
        // Returns whatever the current holder keeps at index, message or nested builder.
        if (newIndicesBuilder_ == null) {
          return newIndices_.get(index);
        } else {
          return newIndicesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public List<? extends PConflictResolverTypeEntryOrBuilder>
           getNewIndicesOrBuilderList() {
        // In field-builder mode the view may contain live nested builders.
        if (newIndicesBuilder_ != null) {
          return newIndicesBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(newIndices_);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public PConflictResolverTypeEntry.Builder addNewIndicesBuilder() {
        // Appends an empty nested builder; its local_index and local_type must be set before the
        // outer message is built.
        return getNewIndicesFieldBuilder().addBuilder(
            PConflictResolverTypeEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public PConflictResolverTypeEntry.Builder addNewIndicesBuilder(
          int index) {
        // Inserts an empty nested builder at index and returns it.
        return getNewIndicesFieldBuilder().addBuilder(
            index, PConflictResolverTypeEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverTypeEntry new_indices = 2;</code>
       */
      public List<PConflictResolverTypeEntry.Builder>
           getNewIndicesBuilderList() {
        // Returns nested builders for every element, switching to field-builder mode if needed.
        return getNewIndicesFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilderV3<
          PConflictResolverTypeEntry, PConflictResolverTypeEntry.Builder, PConflictResolverTypeEntryOrBuilder>
          getNewIndicesFieldBuilder() {
        // Created at most once from the current list and its mutability bit; the list field is
        // then nulled so only one holder remains.
        if (newIndicesBuilder_ == null) {
          newIndicesBuilder_ = new RepeatedFieldBuilderV3<
              PConflictResolverTypeEntry, PConflictResolverTypeEntry.Builder, PConflictResolverTypeEntryOrBuilder>(
                  newIndices_,
                  ((bitField0_ & 0x00000002) != 0),
                  getParentForChildren(),
                  isClean());
          newIndices_ = null;
        }
        return newIndicesBuilder_;
      }

      /**
       * Builder copy of the optional flag; its presence is bit 0x4 here and becomes 0x2 in the
       * built message.
       */
      private boolean relocated_ ;
      /**
       * <code>optional bool relocated = 3;</code>
       */
      public boolean hasRelocated() {
        // Tells an unset flag from one explicitly set to false.
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional bool relocated = 3;</code>
       */
      public boolean getRelocated() {
        return relocated_;
      }
      /**
       * <code>optional bool relocated = 3;</code>
       */
      public Builder setRelocated(boolean value) {
        // Sets presence even for false, so the flag is written as an explicit false.
        bitField0_ |= 0x00000004;
        relocated_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional bool relocated = 3;</code>
       */
      public Builder clearRelocated() {
        // Clears presence and resets to false, so the flag is no longer written.
        bitField0_ = (bitField0_ & ~0x00000004);
        relocated_ = false;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:VerifierInst.PConflictResolverInstEntry)
    }

    // @@protoc_insertion_point(class_scope:VerifierInst.PConflictResolverInstEntry)
    private static final PConflictResolverInstEntry DEFAULT_INSTANCE;
    static {
      // The default instance has no index, an empty list and relocated unset.
      DEFAULT_INSTANCE = new PConflictResolverInstEntry();
    }

    public static PConflictResolverInstEntry getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Every parse path of this class ends here; nested elements go through
     * PConflictResolverTypeEntry's parser.
     */
    @Deprecated public static final Parser<PConflictResolverInstEntry>
        PARSER = new AbstractParser<PConflictResolverInstEntry>() {
      @Override
      public PConflictResolverInstEntry parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
          // Each call creates a new message from the stream's current position.
          return new PConflictResolverInstEntry(input, extensionRegistry);
      }
    };

    public static Parser<PConflictResolverInstEntry> parser() {
      return PARSER;
    }

    @Override
    public Parser<PConflictResolverInstEntry> getParserForType() {
      return PARSER;
    }

    @Override
    public PConflictResolverInstEntry getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read view of the top-level record: two repeated lists of nested messages, seperation_entries
   * and inst_entries, and a required new_max_locals.
   */
  public interface PConflictResolverInstOrBuilder extends
      // @@protoc_insertion_point(interface_extends:VerifierInst.PConflictResolverInst)
      MessageOrBuilder {

    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    List<PConflictSeperationVarEntry>
        getSeperationEntriesList();
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    PConflictSeperationVarEntry getSeperationEntries(int index);
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    int getSeperationEntriesCount();
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    List<? extends PConflictSeperationVarEntryOrBuilder>
        getSeperationEntriesOrBuilderList();
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    PConflictSeperationVarEntryOrBuilder getSeperationEntriesOrBuilder(
        int index);

    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    List<PConflictResolverInstEntry>
        getInstEntriesList();
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    PConflictResolverInstEntry getInstEntries(int index);
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    int getInstEntriesCount();
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    List<? extends PConflictResolverInstEntryOrBuilder>
        getInstEntriesOrBuilderList();
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    PConflictResolverInstEntryOrBuilder getInstEntriesOrBuilder(
        int index);

    /**
     * <code>required int32 new_max_locals = 3;</code>
     */
    boolean hasNewMaxLocals();
    /**
     * <code>required int32 new_max_locals = 3;</code>
     */
    int getNewMaxLocals();
  }
  /**
   * Protobuf type {@code VerifierInst.PConflictResolverInst}
   */
  public  static final class PConflictResolverInst extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:VerifierInst.PConflictResolverInst)
      PConflictResolverInstOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use PConflictResolverInst.newBuilder() to construct.
    private PConflictResolverInst(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    private PConflictResolverInst() {
      // Both lists start as the shared empty list; the reader allocates an ArrayList only when a
      // list receives elements.
      seperationEntries_ = Collections.emptyList();
      instEntries_ = Collections.emptyList();
    }

    @Override
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      // Lets the runtime create a blank instance with both lists empty.
      return new PConflictResolverInst();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return unknownFields;
    }
    private PConflictResolverInst(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts from the no-argument constructor, so absent lists stay empty.
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      // Local bits 0x1 and 0x2 record whether seperation_entries and inst_entries have been made
      // growable during this parse.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1, length-delimited (1 << 3 | 2); each occurrence adds one
            // PConflictSeperationVarEntry.
            case 10: {
              // The first element swaps the shared empty list for a new ArrayList.
              if (!((mutable_bitField0_ & 0x00000001) != 0)) {
                seperationEntries_ = new ArrayList<PConflictSeperationVarEntry>();
                mutable_bitField0_ |= 0x00000001;
              }
              // The nested parser reads that element's own list of PConflictSeperationTypeEntry
              // records in turn.
              seperationEntries_.add(
                  input.readMessage(PConflictSeperationVarEntry.PARSER, extensionRegistry));
              break;
            }
            // Tag 18 is field 2, length-delimited; each occurrence adds one
            // PConflictResolverInstEntry.
            case 18: {
              if (!((mutable_bitField0_ & 0x00000002) != 0)) {
                instEntries_ = new ArrayList<PConflictResolverInstEntry>();
                mutable_bitField0_ |= 0x00000002;
              }
              instEntries_.add(
                  input.readMessage(PConflictResolverInstEntry.PARSER, extensionRegistry));
              break;
            }
            // Tag 24 is field 3 as varint; new_max_locals is the only scalar, so it takes message
            // bit 0x1.
            case 24: {
              bitField0_ |= 0x00000001;
              newMaxLocals_ = input.readInt32();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Both lists are frozen in the finally block, even for a partial message.
        if (((mutable_bitField0_ & 0x00000001) != 0)) {
          seperationEntries_ = Collections.unmodifiableList(seperationEntries_);
        }
        if (((mutable_bitField0_ & 0x00000002) != 0)) {
          instEntries_ = Collections.unmodifiableList(instEntries_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInst_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInst_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PConflictResolverInst.class, Builder.class);
    }

    /**
     * Only new_max_locals has a presence bit (0x1); the lists' presence is their size.
     */
    private int bitField0_;
    public static final int SEPERATION_ENTRIES_FIELD_NUMBER = 1;
    private List<PConflictSeperationVarEntry> seperationEntries_;
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    public List<PConflictSeperationVarEntry> getSeperationEntriesList() {
      // Returns the stored list itself without copying.
      return seperationEntries_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    public List<? extends PConflictSeperationVarEntryOrBuilder>
        getSeperationEntriesOrBuilderList() {
      return seperationEntries_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    public int getSeperationEntriesCount() {
      return seperationEntries_.size();
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    public PConflictSeperationVarEntry getSeperationEntries(int index) {
      return seperationEntries_.get(index);
    }
    /**
     * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
     */
    public PConflictSeperationVarEntryOrBuilder getSeperationEntriesOrBuilder(
        int index) {
      return seperationEntries_.get(index);
    }

    public static final int INST_ENTRIES_FIELD_NUMBER = 2;
    private List<PConflictResolverInstEntry> instEntries_;
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    public List<PConflictResolverInstEntry> getInstEntriesList() {
      // Returns the stored list itself without copying.
      return instEntries_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    public List<? extends PConflictResolverInstEntryOrBuilder>
        getInstEntriesOrBuilderList() {
      return instEntries_;
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    public int getInstEntriesCount() {
      return instEntries_.size();
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    public PConflictResolverInstEntry getInstEntries(int index) {
      return instEntries_.get(index);
    }
    /**
     * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
     */
    public PConflictResolverInstEntryOrBuilder getInstEntriesOrBuilder(
        int index) {
      return instEntries_.get(index);
    }

    public static final int NEW_MAX_LOCALS_FIELD_NUMBER = 3;
    private int newMaxLocals_;
    /**
     * <code>required int32 new_max_locals = 3;</code>
     */
    public boolean hasNewMaxLocals() {
      // new_max_locals set to 0 still reports present, since presence is read from the bit.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 new_max_locals = 3;</code>
     */
    public int getNewMaxLocals() {
      return newMaxLocals_;
    }

    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      // Cached results are returned at once; -1 means the check has not run yet.
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // new_max_locals is required and is checked first, before any nested element.
      if (!hasNewMaxLocals()) {
        memoizedIsInitialized = 0;
        return false;
      }
      // Each separation entry must be complete, which in turn checks each of its
      // PConflictSeperationTypeEntry elements; empty lists pass.
      for (int i = 0; i < getSeperationEntriesCount(); i++) {
        if (!getSeperationEntries(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      // Each inst entry must be complete, which in turn checks each of its
      // PConflictResolverTypeEntry elements.
      for (int i = 0; i < getInstEntriesCount(); i++) {
        if (!getInstEntries(i).isInitialized()) {
          memoizedIsInitialized = 0;
          return false;
        }
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // All seperation_entries are written before all inst_entries, then new_max_locals, in
      // field-number order; order within each list is kept.
      for (int i = 0; i < seperationEntries_.size(); i++) {
        output.writeMessage(1, seperationEntries_.get(i));
      }
      for (int i = 0; i < instEntries_.size(); i++) {
        output.writeMessage(2, instEntries_.get(i));
      }
      // new_max_locals is written last, and only when present.
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt32(3, newMaxLocals_);
      }
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // The total size is cached after the first call.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Each element costs tag, length prefix and its own encoded size.
      for (int i = 0; i < seperationEntries_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(1, seperationEntries_.get(i));
      }
      for (int i = 0; i < instEntries_.size(); i++) {
        size += CodedOutputStream
          .computeMessageSize(2, instEntries_.get(i));
      }
      // A present new_max_locals adds 2 bytes for values 0 to 127 and 11 bytes for any negative
      // value.
      if (((bitField0_ & 0x00000001) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(3, newMaxLocals_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Objects of another class fall back to the superclass's descriptor-based comparison.
      if (!(obj instanceof PConflictResolverInst)) {
        return super.equals(obj);
      }
      PConflictResolverInst other = (PConflictResolverInst) obj;

      // Both lists must match element by element in order.
      if (!getSeperationEntriesList()
          .equals(other.getSeperationEntriesList())) return false;
      if (!getInstEntriesList()
          .equals(other.getInstEntriesList())) return false;
      // Presence of new_max_locals must match before its value is compared.
      if (hasNewMaxLocals() != other.hasNewMaxLocals()) return false;
      if (hasNewMaxLocals()) {
        if (getNewMaxLocals()
            != other.getNewMaxLocals()) return false;
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Empty lists add nothing to the hash, consistent with equals.
      if (getSeperationEntriesCount() > 0) {
        hash = (37 * hash) + SEPERATION_ENTRIES_FIELD_NUMBER;
        hash = (53 * hash) + getSeperationEntriesList().hashCode();
      }
      if (getInstEntriesCount() > 0) {
        hash = (37 * hash) + INST_ENTRIES_FIELD_NUMBER;
        hash = (53 * hash) + getInstEntriesList().hashCode();
      }
      // new_max_locals counts only when present.
      if (hasNewMaxLocals()) {
        hash = (37 * hash) + NEW_MAX_LOCALS_FIELD_NUMBER;
        hash = (53 * hash) + getNewMaxLocals();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * parseFrom overloads reject input whose required fields are missing at any depth of nesting.
     */
    public static PConflictResolverInst parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverInst parseFrom(
        java.nio.ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictResolverInst parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverInst parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PConflictResolverInst parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PConflictResolverInst parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * I/O failures surface as IOException.
     */
    public static PConflictResolverInst parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictResolverInst parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads one length-prefixed message, or returns null at the end of the stream.
     */
    public static PConflictResolverInst parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PConflictResolverInst parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PConflictResolverInst parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PConflictResolverInst parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starts from the default instance, giving a builder with both lists empty.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(PConflictResolverInst prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance gets a bare Builder; any other is merged into a new one.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // The parent builder is notified through onChanged when this one changes.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code VerifierInst.PConflictResolverInst}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:VerifierInst.PConflictResolverInst)
        PConflictResolverInstOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInst_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInst_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PConflictResolverInst.class, Builder.class);
      }

      // Construct using VerifierInstProto.PConflictResolverInst.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (PConflictResolverInst.alwaysUseFieldBuilders) {
          // When the runtime's switch is on, both lists are moved into field builders at once.
          getSeperationEntriesFieldBuilder();
          getInstEntriesFieldBuilder();
        }
      }
      @Override
      public Builder clear() {
        // Unknown fields are reset by the superclass before this class resets its own.
        super.clear();
        // Builder bits here are 0x1 and 0x2 for the mutability of seperation_entries and
        // inst_entries, and 0x4 for new_max_locals.
        if (seperationEntriesBuilder_ == null) {
          seperationEntries_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          seperationEntriesBuilder_.clear();
        }
        // Each list is cleared according to its own mode; the two lists may be in different modes.
        if (instEntriesBuilder_ == null) {
          instEntries_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
        } else {
          instEntriesBuilder_.clear();
        }
        // new_max_locals returns to 0 with its presence bit cleared.
        newMaxLocals_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return VerifierInstProto.internal_static_VerifierInst_PConflictResolverInst_descriptor;
      }

      @Override
      public PConflictResolverInst getDefaultInstanceForType() {
        return PConflictResolverInst.getDefaultInstance();
      }

      @Override
      public PConflictResolverInst build() {
        // Fails if new_max_locals is missing or any nested element at any depth is incomplete.
        PConflictResolverInst result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public PConflictResolverInst buildPartial() {
        // Transfers both lists and new_max_locals; each list is handed over by plain-list or
        // field-builder route.
        PConflictResolverInst result = new PConflictResolverInst(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // In plain-list mode the list is frozen and shared; clearing bit 0x1 forces a copy before
        // the builder's next change.
        if (seperationEntriesBuilder_ == null) {
          if (((bitField0_ & 0x00000001) != 0)) {
            seperationEntries_ = Collections.unmodifiableList(seperationEntries_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.seperationEntries_ = seperationEntries_;
        } else {
          result.seperationEntries_ = seperationEntriesBuilder_.build();
        }
        // Same handover for inst_entries, using builder bit 0x2.
        if (instEntriesBuilder_ == null) {
          if (((bitField0_ & 0x00000002) != 0)) {
            instEntries_ = Collections.unmodifiableList(instEntries_);
            bitField0_ = (bitField0_ & ~0x00000002);
          }
          result.instEntries_ = instEntries_;
        } else {
          result.instEntries_ = instEntriesBuilder_.build();
        }
        // Builder bit 0x4 becomes message bit 0x1. For example builder bits 0x5 (separation list
        // private, new_max_locals set) give message bits 0x1.
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.newMaxLocals_ = newMaxLocals_;
          to_bitField0_ |= 0x00000001;
        }
        // List bits are dropped, since the message keeps no presence for lists.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        // Returns a separate builder with the same values and bits.
        return (Builder) super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return (Builder) super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return (Builder) super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return (Builder) super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return (Builder) super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // Same-type messages use the typed merge below; others are merged reflectively.
        if (other instanceof PConflictResolverInst) {
          return mergeFrom((PConflictResolverInst)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PConflictResolverInst other) {
        // Merging the default instance returns at once.
        if (other == PConflictResolverInst.getDefaultInstance()) return this;
        // seperation_entries in plain-list mode: an empty list here shares other's list; otherwise
        // other's elements are appended, e.g. 1 existing plus 2 from other gives 3.
        if (seperationEntriesBuilder_ == null) {
          if (!other.seperationEntries_.isEmpty()) {
            if (seperationEntries_.isEmpty()) {
              seperationEntries_ = other.seperationEntries_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensureSeperationEntriesIsMutable();
              seperationEntries_.addAll(other.seperationEntries_);
            }
            onChanged();
          }
        } else {
          // In field-builder mode an empty field builder is replaced by other's list; a non-empty
          // one appends other's elements.
          if (!other.seperationEntries_.isEmpty()) {
            if (seperationEntriesBuilder_.isEmpty()) {
              seperationEntriesBuilder_.dispose();
              seperationEntriesBuilder_ = null;
              seperationEntries_ = other.seperationEntries_;
              bitField0_ = (bitField0_ & ~0x00000001);
              seperationEntriesBuilder_ = 
                PConflictResolverInst.alwaysUseFieldBuilders ?
                   getSeperationEntriesFieldBuilder() : null;
            } else {
              seperationEntriesBuilder_.addAllMessages(other.seperationEntries_);
            }
          }
        }
        // inst_entries is merged by the same rules, independently of seperation_entries.
        if (instEntriesBuilder_ == null) {
          if (!other.instEntries_.isEmpty()) {
            if (instEntries_.isEmpty()) {
              instEntries_ = other.instEntries_;
              bitField0_ = (bitField0_ & ~0x00000002);
            } else {
              ensureInstEntriesIsMutable();
              instEntries_.addAll(other.instEntries_);
            }
            onChanged();
          }
        } else {
          if (!other.instEntries_.isEmpty()) {
            if (instEntriesBuilder_.isEmpty()) {
              instEntriesBuilder_.dispose();
              instEntriesBuilder_ = null;
              instEntries_ = other.instEntries_;
              bitField0_ = (bitField0_ & ~0x00000002);
              instEntriesBuilder_ = 
                PConflictResolverInst.alwaysUseFieldBuilders ?
                   getInstEntriesFieldBuilder() : null;
            } else {
              instEntriesBuilder_.addAllMessages(other.instEntries_);
            }
          }
        }
        // new_max_locals is copied only when other has it set.
        if (other.hasNewMaxLocals()) {
          setNewMaxLocals(other.getNewMaxLocals());
        }
        // Unknown fields are merged in, then any parent is notified.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Recomputed on each call, since builder contents can still change.
        if (!hasNewMaxLocals()) {
          return false;
        }
        // The first incomplete separation entry returns false.
        for (int i = 0; i < getSeperationEntriesCount(); i++) {
          if (!getSeperationEntries(i).isInitialized()) {
            return false;
          }
        }
        // The first incomplete inst entry returns false.
        for (int i = 0; i < getInstEntriesCount(); i++) {
          if (!getInstEntries(i).isInitialized()) {
            return false;
          }
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // Partial parse results are merged even when parsing fails, before the exception leaves.
        PConflictResolverInst parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PConflictResolverInst) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Layout: 0x1 seperation_entries is a private ArrayList, 0x2 inst_entries is a private
       * ArrayList, 0x4 new_max_locals is set.
       */
      private int bitField0_;

      /**
       * Starts as the shared empty list with bit 0x1 clear.
       */
      private List<PConflictSeperationVarEntry> seperationEntries_ =
        Collections.emptyList();
      /**
       * Copy on first write for seperation_entries: while bit 0x1 is clear the list may be shared
       * and is copied before any change.
       */
      private void ensureSeperationEntriesIsMutable() {
        if (!((bitField0_ & 0x00000001) != 0)) {
          seperationEntries_ = new ArrayList<PConflictSeperationVarEntry>(seperationEntries_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * Once created it owns the separation elements and seperationEntries_ is set to null.
       */
      private RepeatedFieldBuilderV3<
          PConflictSeperationVarEntry, PConflictSeperationVarEntry.Builder, PConflictSeperationVarEntryOrBuilder> seperationEntriesBuilder_;

      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public List<PConflictSeperationVarEntry> getSeperationEntriesList() {
        // Read-only view in plain-list mode so the copy-on-write bit cannot be bypassed.
        if (seperationEntriesBuilder_ == null) {
          return Collections.unmodifiableList(seperationEntries_);
        } else {
          return seperationEntriesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public int getSeperationEntriesCount() {
        if (seperationEntriesBuilder_ == null) {
          return seperationEntries_.size();
        } else {
          return seperationEntriesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public PConflictSeperationVarEntry getSeperationEntries(int index) {
        if (seperationEntriesBuilder_ == null) {
          return seperationEntries_.get(index);
        } else {
          return seperationEntriesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder setSeperationEntries(
          int index, PConflictSeperationVarEntry value) {
        // Null is refused before the list is copied.
        if (seperationEntriesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSeperationEntriesIsMutable();
          seperationEntries_.set(index, value);
          onChanged();
        } else {
          seperationEntriesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder setSeperationEntries(
          int index, PConflictSeperationVarEntry.Builder builderForValue) {
        if (seperationEntriesBuilder_ == null) {
          ensureSeperationEntriesIsMutable();
          // The nested builder is built first, so an incomplete element throws before the list
          // changes.
          seperationEntries_.set(index, builderForValue.build());
          onChanged();
        } else {
          seperationEntriesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder addSeperationEntries(PConflictSeperationVarEntry value) {
        // Null is refused, then the list is copied if shared and the element appended.
        if (seperationEntriesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSeperationEntriesIsMutable();
          seperationEntries_.add(value);
          onChanged();
        } else {
          seperationEntriesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder addSeperationEntries(
          int index, PConflictSeperationVarEntry value) {
        if (seperationEntriesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSeperationEntriesIsMutable();
          // Inserts at index, shifting later elements; an out-of-range index throws.
          seperationEntries_.add(index, value);
          onChanged();
        } else {
          seperationEntriesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder addSeperationEntries(
          PConflictSeperationVarEntry.Builder builderForValue) {
        if (seperationEntriesBuilder_ == null) {
          ensureSeperationEntriesIsMutable();
          // The element is built from its builder and then appended.
          seperationEntries_.add(builderForValue.build());
          onChanged();
        } else {
          seperationEntriesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder addSeperationEntries(
          int index, PConflictSeperationVarEntry.Builder builderForValue) {
        if (seperationEntriesBuilder_ == null) {
          ensureSeperationEntriesIsMutable();
          seperationEntries_.add(index, builderForValue.build());
          onChanged();
        } else {
          seperationEntriesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder addAllSeperationEntries(
          Iterable<? extends PConflictSeperationVarEntry> values) {
        if (seperationEntriesBuilder_ == null) {
          ensureSeperationEntriesIsMutable();
          // The library helper appends each value in iteration order.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, seperationEntries_);
          onChanged();
        } else {
          seperationEntriesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder clearSeperationEntries() {
        if (seperationEntriesBuilder_ == null) {
          // Returns to the shared empty list instead of clearing a list that may be shared.
          seperationEntries_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          seperationEntriesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public Builder removeSeperationEntries(int index) {
        if (seperationEntriesBuilder_ == null) {
          ensureSeperationEntriesIsMutable();
          // The list is copied first if shared, so removal never touches an earlier built message.
          seperationEntries_.remove(index);
          onChanged();
        } else {
          seperationEntriesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public PConflictSeperationVarEntry.Builder getSeperationEntriesBuilder(
          int index) {
        // Enters field-builder mode for seperation_entries for good and returns the nested builder
        // at index.
        return getSeperationEntriesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public PConflictSeperationVarEntryOrBuilder getSeperationEntriesOrBuilder(
          int index) {
        // Returns the message or nested builder held at that position by the current holder.
        if (seperationEntriesBuilder_ == null) {
          return seperationEntries_.get(index);
        } else {
          return seperationEntriesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public List<? extends PConflictSeperationVarEntryOrBuilder>
           getSeperationEntriesOrBuilderList() {
        if (seperationEntriesBuilder_ != null) {
          return seperationEntriesBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(seperationEntries_);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public PConflictSeperationVarEntry.Builder addSeperationEntriesBuilder() {
        // Appends an empty nested builder; its orig_local_index must be set before the outer
        // message is built.
        return getSeperationEntriesFieldBuilder().addBuilder(
            PConflictSeperationVarEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public PConflictSeperationVarEntry.Builder addSeperationEntriesBuilder(
          int index) {
        return getSeperationEntriesFieldBuilder().addBuilder(
            index, PConflictSeperationVarEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictSeperationVarEntry seperation_entries = 1;</code>
       */
      public List<PConflictSeperationVarEntry.Builder>
           getSeperationEntriesBuilderList() {
        // Returns nested builders for every element, switching to field-builder mode if needed.
        return getSeperationEntriesFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilderV3<
          PConflictSeperationVarEntry, PConflictSeperationVarEntry.Builder, PConflictSeperationVarEntryOrBuilder>
          getSeperationEntriesFieldBuilder() {
        // Created at most once from the current list and its mutability bit 0x1.
        if (seperationEntriesBuilder_ == null) {
          seperationEntriesBuilder_ = new RepeatedFieldBuilderV3<
              PConflictSeperationVarEntry, PConflictSeperationVarEntry.Builder, PConflictSeperationVarEntryOrBuilder>(
                  seperationEntries_,
                  ((bitField0_ & 0x00000001) != 0),
                  getParentForChildren(),
                  isClean());
          // The list field is nulled so the field builder is the only holder of the elements.
          seperationEntries_ = null;
        }
        return seperationEntriesBuilder_;
      }

      /**
       * Starts as the shared empty list with bit 0x2 clear.
       */
      private List<PConflictResolverInstEntry> instEntries_ =
        Collections.emptyList();
      /**
       * Copy on first write for inst_entries, keyed to bit 0x2.
       */
      private void ensureInstEntriesIsMutable() {
        if (!((bitField0_ & 0x00000002) != 0)) {
          instEntries_ = new ArrayList<PConflictResolverInstEntry>(instEntries_);
          bitField0_ |= 0x00000002;
         }
      }

      /**
       * Once created it owns the inst elements and instEntries_ is set to null.
       */
      private RepeatedFieldBuilderV3<
          PConflictResolverInstEntry, PConflictResolverInstEntry.Builder, PConflictResolverInstEntryOrBuilder> instEntriesBuilder_;

      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public List<PConflictResolverInstEntry> getInstEntriesList() {
        // Read-only view in plain-list mode.
        if (instEntriesBuilder_ == null) {
          return Collections.unmodifiableList(instEntries_);
        } else {
          return instEntriesBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public int getInstEntriesCount() {
        if (instEntriesBuilder_ == null) {
          return instEntries_.size();
        } else {
          return instEntriesBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public PConflictResolverInstEntry getInstEntries(int index) {
        if (instEntriesBuilder_ == null) {
          return instEntries_.get(index);
        } else {
          return instEntriesBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder setInstEntries(
          int index, PConflictResolverInstEntry value) {
        // Null is refused before the list is copied.
        if (instEntriesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureInstEntriesIsMutable();
          instEntries_.set(index, value);
          onChanged();
        } else {
          instEntriesBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder setInstEntries(
          int index, PConflictResolverInstEntry.Builder builderForValue) {
        if (instEntriesBuilder_ == null) {
          ensureInstEntriesIsMutable();
          instEntries_.set(index, builderForValue.build());
          onChanged();
        } else {
          instEntriesBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder addInstEntries(PConflictResolverInstEntry value) {
        // Null is refused, then the list is copied if shared and the element appended.
        if (instEntriesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureInstEntriesIsMutable();
          instEntries_.add(value);
          onChanged();
        } else {
          instEntriesBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder addInstEntries(
          int index, PConflictResolverInstEntry value) {
        if (instEntriesBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureInstEntriesIsMutable();
          instEntries_.add(index, value);
          onChanged();
        } else {
          instEntriesBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder addInstEntries(
          PConflictResolverInstEntry.Builder builderForValue) {
        if (instEntriesBuilder_ == null) {
          ensureInstEntriesIsMutable();
          // The element is built from its builder and then appended.
          instEntries_.add(builderForValue.build());
          onChanged();
        } else {
          instEntriesBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder addInstEntries(
          int index, PConflictResolverInstEntry.Builder builderForValue) {
        if (instEntriesBuilder_ == null) {
          ensureInstEntriesIsMutable();
          instEntries_.add(index, builderForValue.build());
          onChanged();
        } else {
          instEntriesBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder addAllInstEntries(
          Iterable<? extends PConflictResolverInstEntry> values) {
        if (instEntriesBuilder_ == null) {
          ensureInstEntriesIsMutable();
          // The library helper appends each value in iteration order.
          com.google.protobuf.AbstractMessageLite.Builder.addAll(
              values, instEntries_);
          onChanged();
        } else {
          instEntriesBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder clearInstEntries() {
        if (instEntriesBuilder_ == null) {
          // Returns to the shared empty list rather than clearing in place.
          instEntries_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000002);
          onChanged();
        } else {
          instEntriesBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public Builder removeInstEntries(int index) {
        if (instEntriesBuilder_ == null) {
          ensureInstEntriesIsMutable();
          // The list is copied first if shared, so removal never affects a built message.
          instEntries_.remove(index);
          onChanged();
        } else {
          instEntriesBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public PConflictResolverInstEntry.Builder getInstEntriesBuilder(
          int index) {
        // Enters field-builder mode for inst_entries for good and returns the nested builder at
        // index.
        return getInstEntriesFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public PConflictResolverInstEntryOrBuilder getInstEntriesOrBuilder(
          int index) {
        if (instEntriesBuilder_ == null) {
          return instEntries_.get(index);
        } else {
          return instEntriesBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public List<? extends PConflictResolverInstEntryOrBuilder>
           getInstEntriesOrBuilderList() {
        if (instEntriesBuilder_ != null) {
          return instEntriesBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(instEntries_);
        }
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public PConflictResolverInstEntry.Builder addInstEntriesBuilder() {
        // Appends an empty nested builder; its orig_local_index must be set before the outer
        // message is built.
        return getInstEntriesFieldBuilder().addBuilder(
            PConflictResolverInstEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public PConflictResolverInstEntry.Builder addInstEntriesBuilder(
          int index) {
        return getInstEntriesFieldBuilder().addBuilder(
            index, PConflictResolverInstEntry.getDefaultInstance());
      }
      /**
       * <code>repeated .VerifierInst.PConflictResolverInstEntry inst_entries = 2;</code>
       */
      public List<PConflictResolverInstEntry.Builder>
           getInstEntriesBuilderList() {
        // Returns nested builders for every element, switching modes if needed.
        return getInstEntriesFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilderV3<
          PConflictResolverInstEntry, PConflictResolverInstEntry.Builder, PConflictResolverInstEntryOrBuilder>
          getInstEntriesFieldBuilder() {
        // Created at most once from the current list and its mutability bit 0x2; the list field is
        // then nulled.
        if (instEntriesBuilder_ == null) {
          instEntriesBuilder_ = new RepeatedFieldBuilderV3<
              PConflictResolverInstEntry, PConflictResolverInstEntry.Builder, PConflictResolverInstEntryOrBuilder>(
                  instEntries_,
                  ((bitField0_ & 0x00000002) != 0),
                  getParentForChildren(),
                  isClean());
          instEntries_ = null;
        }
        return instEntriesBuilder_;
      }

      /**
       * Builder copy of the required count; presence is bit 0x4 here and bit 0x1 in the built
       * message.
       */
      private int newMaxLocals_ ;
      /**
       * <code>required int32 new_max_locals = 3;</code>
       */
      public boolean hasNewMaxLocals() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>required int32 new_max_locals = 3;</code>
       */
      public int getNewMaxLocals() {
        return newMaxLocals_;
      }
      /**
       * <code>required int32 new_max_locals = 3;</code>
       */
      public Builder setNewMaxLocals(int value) {
        // Sets presence even for 0, then notifies any parent.
        bitField0_ |= 0x00000004;
        newMaxLocals_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>required int32 new_max_locals = 3;</code>
       */
      public Builder clearNewMaxLocals() {
        // Clears presence and restores 0, so build reports it missing again.
        bitField0_ = (bitField0_ & ~0x00000004);
        newMaxLocals_ = 0;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:VerifierInst.PConflictResolverInst)
    }

    // @@protoc_insertion_point(class_scope:VerifierInst.PConflictResolverInst)
    private static final PConflictResolverInst DEFAULT_INSTANCE;
    static {
      // The default instance has both lists empty and new_max_locals unset, so it is itself
      // incomplete.
      DEFAULT_INSTANCE = new PConflictResolverInst();
    }

    public static PConflictResolverInst getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Every parse path of this class ends here; nested lists are read through their element types'
     * parsers.
     */
    @Deprecated public static final Parser<PConflictResolverInst>
        PARSER = new AbstractParser<PConflictResolverInst>() {
      @Override
      public PConflictResolverInst parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
          // Each call creates a new message from the stream's current position.
          return new PConflictResolverInst(input, extensionRegistry);
      }
    };

    public static Parser<PConflictResolverInst> parser() {
      return PARSER;
    }

    @Override
    public Parser<PConflictResolverInst> getParserForType() {
      return PARSER;
    }

    @Override
    public PConflictResolverInst getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Descriptor and accessor-table fields for all five messages, filled once by the static block
   * below and read by each message's getDescriptor and internalGetFieldAccessorTable.
   */
  private static final Descriptors.Descriptor
    internal_static_VerifierInst_PConflictResolverTypeEntry_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_VerifierInst_PConflictResolverTypeEntry_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_VerifierInst_PConflictSeperationTypeEntry_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_VerifierInst_PConflictSeperationTypeEntry_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_VerifierInst_PConflictSeperationVarEntry_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_VerifierInst_PConflictSeperationVarEntry_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_VerifierInst_PConflictResolverInstEntry_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_VerifierInst_PConflictResolverInstEntry_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_VerifierInst_PConflictResolverInst_descriptor;
  private static final 
    GeneratedMessageV3.FieldAccessorTable
      internal_static_VerifierInst_PConflictResolverInst_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block; the enum and message descriptors are
   * taken from it by position.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the static block instead of at its declaration.
   */
  private static  Descriptors.FileDescriptor descriptor;
  static {
    // Serialized schema for every type in this class, split across string pieces; it is parsed by
    // the library, not read by hand, and must stay in step with the classes above.
    String[] descriptorData = {
      "\n\022VerifierInst.proto\022\014VerifierInst\"b\n\032PC" +
      "onflictResolverTypeEntry\022\023\n\013local_index" +
      "\030\001 \002(\005\022/\n\nlocal_type\030\002 \002(\0162\033.VerifierIn" +
      "st.PVerifierType\"p\n\034PConflictSeperationT" +
      "ypeEntry\022\025\n\rvar_occurance\030\001 \002(\005\022\021\n\tnew_" +
      "index\030\002 \002(\005\022\023\n\013start_index\030\003 \002(\005\022\021\n\tend_" +
      "index\030\004 \002(\005\"x\n\033PConflictSeperationVarEnt" +
      "ry\022\030\n\020orig_local_index\030\001 \002(\005\022?\n\013new_ind" +
      "ices\030\002 \003(\0132*.VerifierInst.PConflictSeper" +
      "ationTypeEntry\"\210\001\n\032PConflictResolverInst" +
      "Entry\022\030\n\020orig_local_index\030\001 \002(\005\022=\n\013new_i" +
      "ndices\030\002 \003(\0132(.VerifierInst.PConflictRes" +
      "olverTypeEntry\022\021\n\trelocated\030\003 \001(\010\"\266\001\n\025P" +
      "ConflictResolverInst\022E\n\022seperation_entri" +
      "es\030\001 \003(\0132).VerifierInst.PConflictSeperat" +
      "ionVarEntry\022>\n\finst_entries\030\002 \003(\0132(.Veri" +
      "fierInst.PConflictResolverInstEntry\022\026\n\016n" +
      "ew_max_locals\030\003 \002(\005*E\n\rPVerifierType\022\007\n\003" +
      "INT\020\001\022\t\n\005FLOAT\020\002\022\010\n\004LONG\020\003\022\n\n\006DOUBLE\020\004\022\n" +
      "\n\006OBJECT\020\005B2\n\035com.welbezo.common.messa" +
      "gesB\021VerifierInstProto"
    };
    // Builds the file descriptor from the serialized schema; the empty array means no other schema
    // file is supplied as a dependency.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // Positions 0 to 4 must follow the schema's message order; each message class reads its
    // descriptor through these fields.
    internal_static_VerifierInst_PConflictResolverTypeEntry_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are field names in camel case; the table finds accessors such as getLocalIndex and
    // hasLocalIndex by adding prefixes to them, so each name must match its methods.
    internal_static_VerifierInst_PConflictResolverTypeEntry_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_VerifierInst_PConflictResolverTypeEntry_descriptor,
        new String[] { "LocalIndex", "LocalType", });
    // Position 1 holds PConflictSeperationTypeEntry's descriptor.
    internal_static_VerifierInst_PConflictSeperationTypeEntry_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Four names, one per field, in field-number order.
    internal_static_VerifierInst_PConflictSeperationTypeEntry_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_VerifierInst_PConflictSeperationTypeEntry_descriptor,
        new String[] { "VarOccurance", "NewIndex", "StartIndex", "EndIndex", });
    // Position 2 holds PConflictSeperationVarEntry's descriptor.
    internal_static_VerifierInst_PConflictSeperationVarEntry_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // NewIndices names a repeated field, so reflection uses its list and count accessors.
    internal_static_VerifierInst_PConflictSeperationVarEntry_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_VerifierInst_PConflictSeperationVarEntry_descriptor,
        new String[] { "OrigLocalIndex", "NewIndices", });
    // Position 3 holds PConflictResolverInstEntry's descriptor.
    internal_static_VerifierInst_PConflictResolverInstEntry_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Three names, matching the required index, the repeated list and the optional flag.
    internal_static_VerifierInst_PConflictResolverInstEntry_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_VerifierInst_PConflictResolverInstEntry_descriptor,
        new String[] { "OrigLocalIndex", "NewIndices", "Relocated", });
    // Position 4 holds PConflictResolverInst's descriptor.
    internal_static_VerifierInst_PConflictResolverInst_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // Three names for the two repeated lists and the required count, in field-number order.
    internal_static_VerifierInst_PConflictResolverInst_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_VerifierInst_PConflictResolverInst_descriptor,
        new String[] { "SeperationEntries", "InstEntries", "NewMaxLocals", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
