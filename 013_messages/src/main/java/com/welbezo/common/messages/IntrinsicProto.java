/*
 * Defines the protocol-buffer message classes for a three-level structure and one enum. A
 * PIntrinsicsList holds up to three optional PIntrinsics groups (array_types, boxed_classes and
 * intrinsic_classes), each PIntrinsics holds a repeated list of PIntrinsic entries, and each
 * PIntrinsic pairs an optional PIntrinsicType number with a repeated list of name strings. Each
 * message reads bytes through its static PARSER, whose parsePartialFrom runs a private stream
 * constructor that loops over tags, and it writes through writeTo and getSerializedSize, which
 * test the same presence bits the parser sets. Each immutable message has a mutable Builder that
 * stages fields, sometimes through lazily created nested field builders, and buildPartial copies
 * that staged state into a new message. Descriptors and reflection tables come from the static
 * initializer at the end of the outer class, which runs before any message's getDescriptor or
 * internalGetFieldAccessorTable can return.
 */
package com.welbezo.common.messages;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.nio.ByteBuffer;

public final class IntrinsicProto {

    /**
     * The outer class only holds nested types and static descriptor state, so its constructor is
     * private and no instance of it is ever made.
     */
    private IntrinsicProto() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // Routes the full registry to the lite overload, whose body is empty, so calling either
        // overload leaves the registry unchanged.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Each constant carries the number used on the wire, which getNumber returns and forNumber
     * maps back. The constants must stay in the same order as the enum values in the file
     * descriptor, because getValueDescriptor and valueOf(EnumValueDescriptor) convert between
     * ordinal and descriptor index directly.
     */
    public enum PIntrinsicType implements ProtocolMessageEnum {
        /**
         * <code>BOOL = 1;</code>
         */
        BOOL(1),
        /**
         * <code>BYTE = 2;</code>
         */
        BYTE(2),
        /**
         * <code>CHAR = 3;</code>
         */
        CHAR(3),
        /**
         * <code>SHORT = 4;</code>
         */
        SHORT(4),
        /**
         * <code>INT = 5;</code>
         */
        INT(5),
        /**
         * <code>FLOAT = 6;</code>
         */
        FLOAT(6),
        /**
         * <code>LONG = 7;</code>
         */
        LONG(7),
        /**
         * <code>DOUBLE = 8;</code>
         */
        DOUBLE(8),
        /**
         * <code>REFERENCE = 9;</code>
         */
        REFERENCE(9),
        /**
         * <code>STRING = 10;</code>
         */
        STRING(10),
        /**
         * <code>CLASS = 11;</code>
         */
        CLASS(11),
        /**
         * <code>ARRAY_LIST = 12;</code>
         */
        ARRAY_LIST(12),
        /**
         * <code>LINKED_LIST = 13;</code>
         */
        LINKED_LIST(13),
        /**
         * <code>HASH_MAP = 14;</code>
         */
        HASH_MAP(14),
        /**
         * <code>CONCURRENT_HASH_MAP = 15;</code>
         */
        CONCURRENT_HASH_MAP(15),
        /**
         * <code>THREAD_LOCAL = 16;</code>
         */
        THREAD_LOCAL(16),
        /**
         * <code>THREAD_LOCAL_MAP = 17;</code>
         */
        THREAD_LOCAL_MAP(17),
        /**
         * <code>UUID = 18;</code>
         */
        UUID(18),
        /**
         * <code>HASH_SET = 19;</code>
         */
        HASH_SET(19),
        /**
         * <code>THREAD = 20;</code>
         */
        THREAD(20),
        /**
         * <code>CLASS_LOADER = 21;</code>
         */
        CLASS_LOADER(21),
        /**
         * <code>UNSIGNED_BYTE = 22;</code>
         */
        UNSIGNED_BYTE(22),
        /**
         * <code>UNSIGNED_SHORT = 23;</code>
         */
        UNSIGNED_SHORT(23),
        /**
         * <code>UNSIGNED_INT = 24;</code>
         */
        UNSIGNED_INT(24),
        /**
         * <code>UNSIGNED_LONG = 25;</code>
         */
        UNSIGNED_LONG(25),
        /**
         * <code>DICTIONARY = 26;</code>
         */
        DICTIONARY(26),
        /**
         * This semicolon ends the constant list. A new entry goes before it and also needs a
         * matching _VALUE constant, a forNumber case and a descriptor value at the same position,
         * or the number lookups and the ordinal-based descriptor lookups drift apart.
         */
        ;

        /**
         * <code>BOOL = 1;</code>
         */
        public static final int BOOL_VALUE = 1;
        /**
         * <code>BYTE = 2;</code>
         */
        public static final int BYTE_VALUE = 2;
        /**
         * <code>CHAR = 3;</code>
         */
        public static final int CHAR_VALUE = 3;
        /**
         * <code>SHORT = 4;</code>
         */
        public static final int SHORT_VALUE = 4;
        /**
         * <code>INT = 5;</code>
         */
        public static final int INT_VALUE = 5;
        /**
         * <code>FLOAT = 6;</code>
         */
        public static final int FLOAT_VALUE = 6;
        /**
         * <code>LONG = 7;</code>
         */
        public static final int LONG_VALUE = 7;
        /**
         * <code>DOUBLE = 8;</code>
         */
        public static final int DOUBLE_VALUE = 8;
        /**
         * <code>REFERENCE = 9;</code>
         */
        public static final int REFERENCE_VALUE = 9;
        /**
         * <code>STRING = 10;</code>
         */
        public static final int STRING_VALUE = 10;
        /**
         * <code>CLASS = 11;</code>
         */
        public static final int CLASS_VALUE = 11;
        /**
         * <code>ARRAY_LIST = 12;</code>
         */
        public static final int ARRAY_LIST_VALUE = 12;
        /**
         * <code>LINKED_LIST = 13;</code>
         */
        public static final int LINKED_LIST_VALUE = 13;
        /**
         * <code>HASH_MAP = 14;</code>
         */
        public static final int HASH_MAP_VALUE = 14;
        /**
         * <code>CONCURRENT_HASH_MAP = 15;</code>
         */
        public static final int CONCURRENT_HASH_MAP_VALUE = 15;
        /**
         * <code>THREAD_LOCAL = 16;</code>
         */
        public static final int THREAD_LOCAL_VALUE = 16;
        /**
         * <code>THREAD_LOCAL_MAP = 17;</code>
         */
        public static final int THREAD_LOCAL_MAP_VALUE = 17;
        /**
         * <code>UUID = 18;</code>
         */
        public static final int UUID_VALUE = 18;
        /**
         * <code>HASH_SET = 19;</code>
         */
        public static final int HASH_SET_VALUE = 19;
        /**
         * <code>THREAD = 20;</code>
         */
        public static final int THREAD_VALUE = 20;
        /**
         * <code>CLASS_LOADER = 21;</code>
         */
        public static final int CLASS_LOADER_VALUE = 21;
        /**
         * <code>UNSIGNED_BYTE = 22;</code>
         */
        public static final int UNSIGNED_BYTE_VALUE = 22;
        /**
         * <code>UNSIGNED_SHORT = 23;</code>
         */
        public static final int UNSIGNED_SHORT_VALUE = 23;
        /**
         * <code>UNSIGNED_INT = 24;</code>
         */
        public static final int UNSIGNED_INT_VALUE = 24;
        /**
         * <code>UNSIGNED_LONG = 25;</code>
         */
        public static final int UNSIGNED_LONG_VALUE = 25;
        /**
         * <code>DICTIONARY = 26;</code>
         */
        public static final int DICTIONARY_VALUE = 26;

        @Override
        public final int getNumber() {
            // Returns the wire number given at construction, not the ordinal. For example INT
            // returns 5, while its ordinal is 4 because numbering on the wire starts at 1 and
            // ordinals start at 0.
            return value;
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @Deprecated
        public static PIntrinsicType valueOf(int value) {
            // Kept for older callers and still used by the message parsing and getType code below.
            // It only delegates to forNumber, so an unknown number such as 0 or 27 yields null
            // rather than an exception.
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static PIntrinsicType forNumber(int value) {
            // Switch on the wire number. The numbers 1 through 26 map to one constant each. Every
            // other int, including 0 and negatives, falls to the default branch and returns null,
            // which the callers below treat as an unrecognised value.
            return switch (value) {
                case 1 -> BOOL;
                case 2 -> BYTE;
                case 3 -> CHAR;
                case 4 -> SHORT;
                case 5 -> INT;
                case 6 -> FLOAT;
                case 7 -> LONG;
                case 8 -> DOUBLE;
                case 9 -> REFERENCE;
                case 10 -> STRING;
                case 11 -> CLASS;
                case 12 -> ARRAY_LIST;
                case 13 -> LINKED_LIST;
                case 14 -> HASH_MAP;
                case 15 -> CONCURRENT_HASH_MAP;
                case 16 -> THREAD_LOCAL;
                case 17 -> THREAD_LOCAL_MAP;
                case 18 -> UUID;
                case 19 -> HASH_SET;
                case 20 -> THREAD;
                case 21 -> CLASS_LOADER;
                case 22 -> UNSIGNED_BYTE;
                case 23 -> UNSIGNED_SHORT;
                case 24 -> UNSIGNED_INT;
                case 25 -> UNSIGNED_LONG;
                case 26 -> DICTIONARY;
                default -> null;
            };
        }

        public static Internal.EnumLiteMap<PIntrinsicType>
        internalGetValueMap() {
            // Returns the single shared number-to-constant lookup object, built once as a static
            // field when the enum class loads.
            return internalValueMap;
        }

        /**
         * Anonymous lookup that forwards to forNumber, so findValueByNumber returns null for
         * exactly the same unknown numbers that forNumber rejects.
         */
        private static final Internal.EnumLiteMap<
                PIntrinsicType> internalValueMap =
                new Internal.EnumLiteMap<PIntrinsicType>() {
                    @Override
                    public PIntrinsicType findValueByNumber(int number) {
                        return PIntrinsicType.forNumber(number);
                    }
                };

        @Override
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // Looks the descriptor up by ordinal, so it relies on declaration order matching the
            // descriptor. For example INT, with ordinal 4, reads the fifth value in the
            // descriptor's list.
            return getDescriptor().getValues().get(ordinal());
        }

        @Override
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // This enum is the first enum type, index 0, in the file descriptor. Calling the outer
            // static getDescriptor initialises IntrinsicProto if it has not loaded yet, so the
            // descriptor is present before it is read.
            return com.welbezo.common.messages.IntrinsicProto.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached copy of values(), because each values() call in Java returns a fresh array;
         * valueOf(EnumValueDescriptor) indexes into this copy.
         */
        private static final PIntrinsicType[] VALUES = values();

        public static PIntrinsicType valueOf(Descriptors.EnumValueDescriptor desc) {
            // Rejects a descriptor that belongs to any other enum type by comparing identity with
            // this enum's descriptor. A descriptor from another enum with the same names and
            // numbers still fails this check.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
            // The descriptor index is used as the ordinal directly, which gives the right constant
            // only while declaration order matches the descriptor order.
            return VALUES[desc.getIndex()];
        }

        /**
         * Wire number passed to the constructor. It is distinct from the ordinal and is the value
         * written to and read from messages.
         */
        private final int value;

        PIntrinsicType(int value) {
            this.value = value;
        }
    }

    /**
     * Read-only view shared by PIntrinsicsList and its Builder, so code can accept either one.
     * Each of the three optional sub-messages has a presence test, a getter that never returns
     * null and an OrBuilder getter.
     */
    public interface PIntrinsicsListOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
         *
         * @return Whether the arrayTypes field is set.
         */
        boolean hasArrayTypes();

        /**
         * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
         *
         * @return The arrayTypes.
         */
        PIntrinsics getArrayTypes();

        /**
         * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
         */
        PIntrinsicsOrBuilder getArrayTypesOrBuilder();

        /**
         * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
         *
         * @return Whether the boxedClasses field is set.
         */
        boolean hasBoxedClasses();

        /**
         * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
         *
         * @return The boxedClasses.
         */
        PIntrinsics getBoxedClasses();

        /**
         * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
         */
        PIntrinsicsOrBuilder getBoxedClassesOrBuilder();

        /**
         * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
         *
         * @return Whether the intrinsicClasses field is set.
         */
        boolean hasIntrinsicClasses();

        /**
         * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
         *
         * @return The intrinsicClasses.
         */
        PIntrinsics getIntrinsicClasses();

        /**
         * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
         */
        PIntrinsicsOrBuilder getIntrinsicClassesOrBuilder();
    }

    /**
     * Protobuf type {@code Intrinsics.PIntrinsicsList}
     */
    public static final class PIntrinsicsList extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:Intrinsics.PIntrinsicsList)
            PIntrinsicsListOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use PIntrinsicsList.newBuilder() to construct.
        private PIntrinsicsList(GeneratedMessageV3.Builder<?> builder) {
            // Used by Builder.buildPartial. The superclass constructor takes the builder's unknown
            // fields, and buildPartial then fills in the three fields and the presence bits on the
            // new instance.
            super(builder);
        }

        /**
         * No-argument constructor used for DEFAULT_INSTANCE and as the first step of the parsing
         * constructor. All three fields stay null and no presence bit is set, so every has method
         * returns false.
         */
        private PIntrinsicsList() {
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Supplies a fresh empty instance when the runtime asks for one reflectively; the
            // parameter exists only to give the method its distinct signature.
            return new PIntrinsicsList();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor, reached only through PARSER.parsePartialFrom. It reads tags until
         * the end of input, which gives tag 0, or until parseUnknownField rejects an end-group
         * tag. Known fields are placed in their slots and anything else is collected as unknown
         * fields.
         */
        private PIntrinsicsList(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            // A null registry is rejected at once because the same registry is passed into every
            // nested message read below.
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            int mutable_bitField0_ = 0;
            // Unknown fields build up in a local builder and are only frozen into
            // this.unknownFields in the finally block, so a partial message thrown with an
            // exception still carries whatever was collected.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of the stream, or at the end of a
                    // length-limited nested message, which is the normal way out of the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 10 is field 1 with wire type 2 (1 << 3 | 2 = 10), the
                        // length-delimited array_types message.
                        case 10: {
                            PIntrinsics.Builder subBuilder = null;
                            // If array_types already appeared earlier in the same input, the
                            // earlier value is merged with the new one instead of being replaced.
                            // For example, two array_types records that each carry one PIntrinsic
                            // entry end up as a single PIntrinsics with two entries, because
                            // PIntrinsics merging appends lists.
                            if ((bitField0_ & 0x00000001) != 0) {
                                subBuilder = arrayTypes_.toBuilder();
                            }
                            arrayTypes_ =
                                    input.readMessage(
                                            PIntrinsics.PARSER,
                                            extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(arrayTypes_);
                                // buildPartial combines the old and new values without a separate
                                // initialization check; PIntrinsics.isInitialized checks no fields
                                // anyway.
                                arrayTypes_ = subBuilder.buildPartial();
                            }
                            // Presence bit 0x1 marks array_types as set. hasArrayTypes, writeTo,
                            // getSerializedSize, equals and hashCode all read this bit rather than
                            // testing the field for null.
                            bitField0_ |= 0x00000001;
                            break;
                        }
                        // Tag 18 is field 2, length-delimited: boxed_classes, handled the same way
                        // as array_types but with presence bit 0x2.
                        case 18: {
                            PIntrinsics.Builder subBuilder = null;
                            if ((bitField0_ & 0x00000002) != 0) {
                                subBuilder = boxedClasses_.toBuilder();
                            }
                            boxedClasses_ =
                                    input.readMessage(
                                            PIntrinsics.PARSER,
                                            extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(boxedClasses_);
                                boxedClasses_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000002;
                            break;
                        }
                        // Tag 26 is field 3, length-delimited: intrinsic_classes, handled the same
                        // way with presence bit 0x4.
                        case 26: {
                            PIntrinsics.Builder subBuilder = null;
                            if ((bitField0_ & 0x00000004) != 0) {
                                subBuilder = intrinsicClasses_.toBuilder();
                            }
                            intrinsicClasses_ =
                                    input.readMessage(
                                            PIntrinsics.PARSER,
                                            extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(intrinsicClasses_);
                                intrinsicClasses_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000004;
                            break;
                        }
                        default: {
                            // parseUnknownField keeps fields it does not recognise, including
                            // fields 1 to 3 sent with another wire type, since their tag values
                            // differ from 10, 18 and 26. It returns false only for an end-group
                            // tag, and that stops the loop.
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly filled message is attached to the exception, so callers such as
                // Builder.mergeFrom can still merge whatever was read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Any other I/O failure is wrapped, so the constructor only throws
                // InvalidProtocolBufferException, again with the partial message attached.
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so an instance handed out through an
                // exception still has its unknown fields set.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Message descriptor assigned once by the outer static initializer; the Builder's
            // getDescriptor and getDescriptorForType return this same object.
            return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsicsList_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The table is created with property names only; ensureFieldAccessorsInitialized binds
            // those names to this class and its Builder by reflection on first use, and later
            // calls get the same table.
            return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsicsList_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PIntrinsicsList.class, Builder.class);
        }

        /**
         * Presence bits: 0x1 for array_types, 0x2 for boxed_classes, 0x4 for intrinsic_classes.
         * Only the parsing constructor and Builder.buildPartial write this field.
         */
        private int bitField0_;
        public static final int ARRAY_TYPES_FIELD_NUMBER = 1;
        /**
         * Null while unset. The getters substitute the PIntrinsics default instance, so callers
         * reading the field never receive null.
         */
        private PIntrinsics arrayTypes_;

        /**
         * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
         *
         * @return Whether the arrayTypes field is set.
         */
        @Override
        public boolean hasArrayTypes() {
            // Presence comes from the bit, not from the content. A field explicitly set to an
            // empty PIntrinsics still reports true and is still written.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
         *
         * @return The arrayTypes.
         */
        @Override
        public PIntrinsics getArrayTypes() {
            // An unset field reads as the default instance, which looks the same as a set but
            // empty one. Only hasArrayTypes tells the two apart.
            return arrayTypes_ == null ? PIntrinsics.getDefaultInstance() : arrayTypes_;
        }

        /**
         * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
         */
        @Override
        public PIntrinsicsOrBuilder getArrayTypesOrBuilder() {
            // The stored message is returned as its own OrBuilder view, since a built message
            // already implements the read interface.
            return arrayTypes_ == null ? PIntrinsics.getDefaultInstance() : arrayTypes_;
        }

        public static final int BOXED_CLASSES_FIELD_NUMBER = 2;
        private PIntrinsics boxedClasses_;

        /**
         * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
         *
         * @return Whether the boxedClasses field is set.
         */
        @Override
        public boolean hasBoxedClasses() {
            // Same bit rule as array_types, using mask 0x2.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
         *
         * @return The boxedClasses.
         */
        @Override
        public PIntrinsics getBoxedClasses() {
            return boxedClasses_ == null ? PIntrinsics.getDefaultInstance() : boxedClasses_;
        }

        /**
         * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
         */
        @Override
        public PIntrinsicsOrBuilder getBoxedClassesOrBuilder() {
            return boxedClasses_ == null ? PIntrinsics.getDefaultInstance() : boxedClasses_;
        }

        public static final int INTRINSIC_CLASSES_FIELD_NUMBER = 3;
        private PIntrinsics intrinsicClasses_;

        /**
         * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
         *
         * @return Whether the intrinsicClasses field is set.
         */
        @Override
        public boolean hasIntrinsicClasses() {
            // Same bit rule, using mask 0x4.
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
         *
         * @return The intrinsicClasses.
         */
        @Override
        public PIntrinsics getIntrinsicClasses() {
            return intrinsicClasses_ == null ? PIntrinsics.getDefaultInstance() : intrinsicClasses_;
        }

        /**
         * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
         */
        @Override
        public PIntrinsicsOrBuilder getIntrinsicClassesOrBuilder() {
            return intrinsicClasses_ == null ? PIntrinsics.getDefaultInstance() : intrinsicClasses_;
        }

        /**
         * Cache for isInitialized: -1 means not yet computed and 1 means true. No code here stores
         * 0, so every path through isInitialized returns true; the method checks no fields.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            // The first call stores 1, so later calls return straight from the cache.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Fields are written in field-number order and only when their presence bit is set.
            // Each one is written as a tag, a length prefix and then the nested message bytes.
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeMessage(1, getArrayTypes());
            }
            if ((bitField0_ & 0x00000002) != 0) {
                output.writeMessage(2, getBoxedClasses());
            }
            if ((bitField0_ & 0x00000004) != 0) {
                output.writeMessage(3, getIntrinsicClasses());
            }
            // Unknown fields captured at parse time are written after the known ones, so passing a
            // message through this class keeps data it does not itself understand.
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // -1 means the size has not been computed yet. After the first computation the byte
            // count is cached, which works because the message cannot change after construction.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                // computeMessageSize counts the tag, the length varint and the nested size. For
                // example, a nested PIntrinsics of 10 bytes adds 1 + 1 + 10 = 12.
                size += CodedOutputStream
                        .computeMessageSize(1, getArrayTypes());
            }
            if ((bitField0_ & 0x00000002) != 0) {
                size += CodedOutputStream
                        .computeMessageSize(2, getBoxedClasses());
            }
            if ((bitField0_ & 0x00000004) != 0) {
                size += CodedOutputStream
                        .computeMessageSize(3, getIntrinsicClasses());
            }
            size += unknownFields.getSerializedSize();
            // Stored so that writeTo callers and delimited writers asking for the size again do
            // not walk the fields a second time.
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            // The same reference is equal without comparing any fields.
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PIntrinsicsList)) {
                // Objects that are not a PIntrinsicsList fall back to the base class comparison.
                return super.equals(obj);
            }
            PIntrinsicsList other = (PIntrinsicsList) obj;

            // Presence must match before values are compared. A set but empty field is not equal
            // to an unset one, even though both getters return the default instance.
            if (hasArrayTypes() != other.hasArrayTypes()) {
                return false;
            }
            if (hasArrayTypes()) {
                if (!getArrayTypes()
                        .equals(other.getArrayTypes())) {
                    return false;
                }
            }
            if (hasBoxedClasses() != other.hasBoxedClasses()) {
                return false;
            }
            if (hasBoxedClasses()) {
                if (!getBoxedClasses()
                        .equals(other.getBoxedClasses())) {
                    return false;
                }
            }
            if (hasIntrinsicClasses() != other.hasIntrinsicClasses()) {
                return false;
            }
            if (hasIntrinsicClasses()) {
                if (!getIntrinsicClasses()
                        .equals(other.getIntrinsicClasses())) {
                    return false;
                }
            }
            // Unknown fields take part in equality, so two messages parsed from inputs that differ
            // only in unrecognised fields are not equal.
            return unknownFields.equals(other.unknownFields);
        }

        @Override
        public int hashCode() {
            // 0 also means "not computed", so a message whose hash comes out as 0 is recomputed on
            // each call, but it still returns the same value every time.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // The descriptor's hash seeds the value, so messages of different types with similar
            // contents tend to get different hashes.
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasArrayTypes()) {
                // Each set field mixes in its field number and then its value with fixed
                // multipliers. Unset fields add nothing, in line with equals ignoring them.
                hash = (37 * hash) + ARRAY_TYPES_FIELD_NUMBER;
                hash = (53 * hash) + getArrayTypes().hashCode();
            }
            if (hasBoxedClasses()) {
                hash = (37 * hash) + BOXED_CLASSES_FIELD_NUMBER;
                hash = (53 * hash) + getBoxedClasses().hashCode();
            }
            if (hasIntrinsicClasses()) {
                hash = (37 * hash) + INTRINSIC_CLASSES_FIELD_NUMBER;
                hash = (53 * hash) + getIntrinsicClasses().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Each parseFrom overload goes through PARSER. Unlike parsePartialFrom, these also run the
         * isInitialized check, which for this message always passes, and report malformed input as
         * InvalidProtocolBufferException.
         */
        public static PIntrinsicsList parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsicsList parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsicsList parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsicsList parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsicsList parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsicsList parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsicsList parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            // Stream variants use parseWithIOException, so a real read failure from the stream
            // reaches the caller as an IOException rather than being wrapped.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PIntrinsicsList parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Delimited variants read a varint length first and then parse exactly that many bytes,
         * which lets several messages sit back to back in one stream.
         */
        public static PIntrinsicsList parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static PIntrinsicsList parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static PIntrinsicsList parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PIntrinsicsList parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            // Starts from the default instance, whose toBuilder returns a plain empty Builder.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PIntrinsicsList prototype) {
            // Copies every set field of the prototype into a fresh builder. The prototype is only
            // read, never changed.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // The default instance skips the merge because it has nothing to copy; any other
            // instance is merged field by field.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Builder tied to a parent builder. It is used when this message is edited as a nested
            // field of another builder, so its changes are reported to the parent.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code Intrinsics.PIntrinsicsList}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:Intrinsics.PIntrinsicsList)
                PIntrinsicsListOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsicsList_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsicsList_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PIntrinsicsList.class, Builder.class);
            }

            // Construct using com.welbezo.common.messages.IntrinsicProto.PIntrinsicsList.newBuilder()
            private Builder() {
                // Nested field builders are made here only when the runtime flag
                // alwaysUseFieldBuilders is on; otherwise each one is made on the first call to
                // its getXxxFieldBuilder.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // Forces all three nested builders into existence at once; each getter call
                // creates its builder from the current value.
                if (PIntrinsicsList.alwaysUseFieldBuilders) {
                    getArrayTypesFieldBuilder();
                    getBoxedClassesFieldBuilder();
                    getIntrinsicClassesFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                // Each field is reset through whichever holder is active: the plain reference when
                // no nested builder exists, otherwise the nested builder is cleared in place so it
                // stays attached to this builder.
                super.clear();
                if (arrayTypesBuilder_ == null) {
                    arrayTypes_ = null;
                } else {
                    arrayTypesBuilder_.clear();
                }
                // The presence bit is cleared separately from the value. Leaving it set would make
                // the cleared field count as present and be written as an empty message.
                bitField0_ = (bitField0_ & ~0x00000001);
                if (boxedClassesBuilder_ == null) {
                    boxedClasses_ = null;
                } else {
                    boxedClassesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                if (intrinsicClassesBuilder_ == null) {
                    intrinsicClasses_ = null;
                } else {
                    intrinsicClassesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsicsList_descriptor;
            }

            @Override
            public PIntrinsicsList getDefaultInstanceForType() {
                return PIntrinsicsList.getDefaultInstance();
            }

            @Override
            public PIntrinsicsList build() {
                // build differs from buildPartial only in the isInitialized check, which for this
                // message always passes.
                PIntrinsicsList result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PIntrinsicsList buildPartial() {
                // The new message takes the builder's unknown fields through its constructor. The
                // steps below copy each field whose bit is set and rebuild the message's own
                // presence bits.
                PIntrinsicsList result = new PIntrinsicsList(this);
                int from_bitField0_ = bitField0_;
                // The message bits start at zero, so only fields present in the builder are marked
                // present in the result.
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    // Without a nested builder the stored message is shared directly, since both
                    // sides are immutable; with one, its current state is built into a message.
                    if (arrayTypesBuilder_ == null) {
                        result.arrayTypes_ = arrayTypes_;
                    } else {
                        result.arrayTypes_ = arrayTypesBuilder_.build();
                    }
                    to_bitField0_ |= 0x00000001;
                }
                if ((from_bitField0_ & 0x00000002) != 0) {
                    if (boxedClassesBuilder_ == null) {
                        result.boxedClasses_ = boxedClasses_;
                    } else {
                        result.boxedClasses_ = boxedClassesBuilder_.build();
                    }
                    to_bitField0_ |= 0x00000002;
                }
                if ((from_bitField0_ & 0x00000004) != 0) {
                    if (intrinsicClassesBuilder_ == null) {
                        result.intrinsicClasses_ = intrinsicClasses_;
                    } else {
                        result.intrinsicClasses_ = intrinsicClassesBuilder_.build();
                    }
                    to_bitField0_ |= 0x00000004;
                }
                result.bitField0_ = to_bitField0_;
                // Tells the base builder that a message has been produced from its current state.
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                // These reflective overrides only narrow the return type to Builder; the work is
                // done by the base class using the field accessor table.
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                // Uses the typed merge when possible, which works on presence bits directly; any
                // other message goes through the base class's descriptor-driven merge.
                if (other instanceof PIntrinsicsList) {
                    return mergeFrom((PIntrinsicsList) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PIntrinsicsList other) {
                // Merging the default instance would change nothing, so it returns early on an
                // identity match.
                if (other == PIntrinsicsList.getDefaultInstance()) {
                    return this;
                }
                if (other.hasArrayTypes()) {
                    // Each field that is set in other is merged into this builder's value rather
                    // than replacing it. Fields unset in other are left alone, even if they are
                    // set here.
                    mergeArrayTypes(other.getArrayTypes());
                }
                if (other.hasBoxedClasses()) {
                    mergeBoxedClasses(other.getBoxedClasses());
                }
                if (other.hasIntrinsicClasses()) {
                    mergeIntrinsicClasses(other.getIntrinsicClasses());
                }
                // Unknown fields from both sides are combined rather than overwritten.
                this.mergeUnknownFields(other.unknownFields);
                // Reports the change to any parent builder once all fields have been merged.
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // Returns true without checking any field, so build never throws for a missing
                // value.
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                // Parses a whole message and merges it in. If parsing fails, the partial message
                // attached to the exception is still merged in the finally block before the
                // exception leaves, so the builder keeps everything read up to the error.
                PIntrinsicsList parsedMessage = null;
                try {
                    parsedMessage = PIntrinsicsList.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (PIntrinsicsList) e.getUnfinishedMessage();
                    // unwrapIOException rethrows the underlying IOException when the failure came
                    // from the stream rather than from malformed data.
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Builder presence bits, with the same layout as the message: 0x1 for array_types, 0x2
             * for boxed_classes and 0x4 for intrinsic_classes.
             */
            private int bitField0_;

            /**
             * Each singular field lives in one place at a time: the plain reference while no
             * nested builder exists, or the nested builder once getArrayTypesFieldBuilder has
             * created it, after which the plain reference is set to null.
             */
            private PIntrinsics arrayTypes_;
            private SingleFieldBuilderV3<
                    PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder> arrayTypesBuilder_;

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             *
             * @return Whether the arrayTypes field is set.
             */
            public boolean hasArrayTypes() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             *
             * @return The arrayTypes.
             */
            public PIntrinsics getArrayTypes() {
                // Reads from whichever holder is active. On either path an unset field reads as
                // the default instance.
                if (arrayTypesBuilder_ == null) {
                    return arrayTypes_ == null ? PIntrinsics.getDefaultInstance() : arrayTypes_;
                } else {
                    return arrayTypesBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             */
            public Builder setArrayTypes(PIntrinsics value) {
                // On the plain path, null is rejected here before the reference is stored. On the
                // nested path the value goes to the nested builder instead.
                if (arrayTypesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    arrayTypes_ = value;
                    onChanged();
                } else {
                    arrayTypesBuilder_.setMessage(value);
                }
                // The bit is set on both paths, so even the default instance counts as present
                // once it has been set explicitly.
                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             */
            public Builder setArrayTypes(
                    PIntrinsics.Builder builderForValue) {
                if (arrayTypesBuilder_ == null) {
                    // The supplied builder is built at once, so later edits to that builder do not
                    // reach this field.
                    arrayTypes_ = builderForValue.build();
                    onChanged();
                } else {
                    arrayTypesBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             */
            public Builder mergeArrayTypes(PIntrinsics value) {
                if (arrayTypesBuilder_ == null) {
                    // A real merge happens only when a non-default value is already present;
                    // otherwise the incoming value simply replaces it. For example, with nothing
                    // set, merging X stores X itself; with Y set, the result is Y's entries
                    // followed by X's.
                    if ((bitField0_ & 0x00000001) != 0 &&
                            arrayTypes_ != null &&
                            arrayTypes_ != PIntrinsics.getDefaultInstance()) {
                        arrayTypes_ =
                                PIntrinsics.newBuilder(arrayTypes_).mergeFrom(value).buildPartial();
                    } else {
                        arrayTypes_ = value;
                    }
                    onChanged();
                } else {
                    arrayTypesBuilder_.mergeFrom(value);
                }
                bitField0_ |= 0x00000001;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             */
            public Builder clearArrayTypes() {
                // Drops the value and then the bit. A nested builder, if there is one, is cleared
                // in place rather than discarded.
                if (arrayTypesBuilder_ == null) {
                    arrayTypes_ = null;
                    onChanged();
                } else {
                    arrayTypesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             */
            public PIntrinsics.Builder getArrayTypesBuilder() {
                // Asking for the nested builder marks the field present at once, even if the
                // caller never edits it, so the field will then be written as an empty message.
                bitField0_ |= 0x00000001;
                onChanged();
                // From here on the field is held by the nested builder for the rest of this
                // builder's life; nothing in this class sets it back to the plain reference.
                return getArrayTypesFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             */
            public PIntrinsicsOrBuilder getArrayTypesOrBuilder() {
                if (arrayTypesBuilder_ != null) {
                    return arrayTypesBuilder_.getMessageOrBuilder();
                } else {
                    return arrayTypes_ == null ?
                            PIntrinsics.getDefaultInstance() : arrayTypes_;
                }
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics array_types = 1;</code>
             */
            private SingleFieldBuilderV3<
                    PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder>
            getArrayTypesFieldBuilder() {
                // Created lazily from the current value, with this builder as the parent to notify
                // of changes. The plain reference is then set to null so that only the nested
                // builder holds the value.
                if (arrayTypesBuilder_ == null) {
                    arrayTypesBuilder_ = new SingleFieldBuilderV3<
                            PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder>(
                            getArrayTypes(),
                            getParentForChildren(),
                            isClean());
                    arrayTypes_ = null;
                }
                return arrayTypesBuilder_;
            }

            /**
             * boxed_classes uses the same two-holder scheme as array_types, with presence bit 0x2
             * in every method below.
             */
            private PIntrinsics boxedClasses_;
            private SingleFieldBuilderV3<
                    PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder> boxedClassesBuilder_;

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             *
             * @return Whether the boxedClasses field is set.
             */
            public boolean hasBoxedClasses() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             *
             * @return The boxedClasses.
             */
            public PIntrinsics getBoxedClasses() {
                if (boxedClassesBuilder_ == null) {
                    return boxedClasses_ == null ? PIntrinsics.getDefaultInstance() : boxedClasses_;
                } else {
                    return boxedClassesBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             */
            public Builder setBoxedClasses(PIntrinsics value) {
                if (boxedClassesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    boxedClasses_ = value;
                    onChanged();
                } else {
                    boxedClassesBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             */
            public Builder setBoxedClasses(
                    PIntrinsics.Builder builderForValue) {
                if (boxedClassesBuilder_ == null) {
                    boxedClasses_ = builderForValue.build();
                    onChanged();
                } else {
                    boxedClassesBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             */
            public Builder mergeBoxedClasses(PIntrinsics value) {
                if (boxedClassesBuilder_ == null) {
                    if ((bitField0_ & 0x00000002) != 0 &&
                            boxedClasses_ != null &&
                            boxedClasses_ != PIntrinsics.getDefaultInstance()) {
                        boxedClasses_ =
                                PIntrinsics.newBuilder(boxedClasses_).mergeFrom(value).buildPartial();
                    } else {
                        boxedClasses_ = value;
                    }
                    onChanged();
                } else {
                    boxedClassesBuilder_.mergeFrom(value);
                }
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             */
            public Builder clearBoxedClasses() {
                if (boxedClassesBuilder_ == null) {
                    boxedClasses_ = null;
                    onChanged();
                } else {
                    boxedClassesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             */
            public PIntrinsics.Builder getBoxedClassesBuilder() {
                // As with array_types, getting the nested builder marks boxed_classes present
                // before any edit is made.
                bitField0_ |= 0x00000002;
                onChanged();
                return getBoxedClassesFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             */
            public PIntrinsicsOrBuilder getBoxedClassesOrBuilder() {
                if (boxedClassesBuilder_ != null) {
                    return boxedClassesBuilder_.getMessageOrBuilder();
                } else {
                    return boxedClasses_ == null ?
                            PIntrinsics.getDefaultInstance() : boxedClasses_;
                }
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics boxed_classes = 2;</code>
             */
            private SingleFieldBuilderV3<
                    PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder>
            getBoxedClassesFieldBuilder() {
                if (boxedClassesBuilder_ == null) {
                    boxedClassesBuilder_ = new SingleFieldBuilderV3<
                            PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder>(
                            getBoxedClasses(),
                            getParentForChildren(),
                            isClean());
                    boxedClasses_ = null;
                }
                return boxedClassesBuilder_;
            }

            /**
             * intrinsic_classes uses the same two-holder scheme, with presence bit 0x4.
             */
            private PIntrinsics intrinsicClasses_;
            private SingleFieldBuilderV3<
                    PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder> intrinsicClassesBuilder_;

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             *
             * @return Whether the intrinsicClasses field is set.
             */
            public boolean hasIntrinsicClasses() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             *
             * @return The intrinsicClasses.
             */
            public PIntrinsics getIntrinsicClasses() {
                if (intrinsicClassesBuilder_ == null) {
                    return intrinsicClasses_ == null ? PIntrinsics.getDefaultInstance() : intrinsicClasses_;
                } else {
                    return intrinsicClassesBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             */
            public Builder setIntrinsicClasses(PIntrinsics value) {
                if (intrinsicClassesBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    intrinsicClasses_ = value;
                    onChanged();
                } else {
                    intrinsicClassesBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000004;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             */
            public Builder setIntrinsicClasses(
                    PIntrinsics.Builder builderForValue) {
                if (intrinsicClassesBuilder_ == null) {
                    intrinsicClasses_ = builderForValue.build();
                    onChanged();
                } else {
                    intrinsicClassesBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000004;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             */
            public Builder mergeIntrinsicClasses(PIntrinsics value) {
                // Merges into an existing non-default value, or otherwise stores the incoming
                // value itself, then sets bit 0x4 on either path.
                if (intrinsicClassesBuilder_ == null) {
                    if ((bitField0_ & 0x00000004) != 0 &&
                            intrinsicClasses_ != null &&
                            intrinsicClasses_ != PIntrinsics.getDefaultInstance()) {
                        intrinsicClasses_ =
                                PIntrinsics.newBuilder(intrinsicClasses_).mergeFrom(value).buildPartial();
                    } else {
                        intrinsicClasses_ = value;
                    }
                    onChanged();
                } else {
                    intrinsicClassesBuilder_.mergeFrom(value);
                }
                bitField0_ |= 0x00000004;
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             */
            public Builder clearIntrinsicClasses() {
                if (intrinsicClassesBuilder_ == null) {
                    intrinsicClasses_ = null;
                    onChanged();
                } else {
                    intrinsicClassesBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             */
            public PIntrinsics.Builder getIntrinsicClassesBuilder() {
                bitField0_ |= 0x00000004;
                onChanged();
                return getIntrinsicClassesFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             */
            public PIntrinsicsOrBuilder getIntrinsicClassesOrBuilder() {
                if (intrinsicClassesBuilder_ != null) {
                    return intrinsicClassesBuilder_.getMessageOrBuilder();
                } else {
                    return intrinsicClasses_ == null ?
                            PIntrinsics.getDefaultInstance() : intrinsicClasses_;
                }
            }

            /**
             * <code>optional .Intrinsics.PIntrinsics intrinsic_classes = 3;</code>
             */
            private SingleFieldBuilderV3<
                    PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder>
            getIntrinsicClassesFieldBuilder() {
                if (intrinsicClassesBuilder_ == null) {
                    intrinsicClassesBuilder_ = new SingleFieldBuilderV3<
                            PIntrinsics, PIntrinsics.Builder, PIntrinsicsOrBuilder>(
                            getIntrinsicClasses(),
                            getParentForChildren(),
                            isClean());
                    intrinsicClasses_ = null;
                }
                return intrinsicClassesBuilder_;
            }

            @Override
            public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
                // Overridden only to return this Builder type; both unknown-field methods delegate
                // to the base class.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:Intrinsics.PIntrinsicsList)
        }

        // @@protoc_insertion_point(class_scope:Intrinsics.PIntrinsicsList)
        private static final PIntrinsicsList DEFAULT_INSTANCE;

        static {
            // Shared empty instance with every field unset. getDefaultInstance, newBuilder and the
            // equals shortcut in mergeFrom all use this object, so it must never be changed.
            DEFAULT_INSTANCE = new PIntrinsicsList();
        }

        public static PIntrinsicsList getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Entry point for all parsing of this message. parsePartialFrom runs the stream
         * constructor directly, and AbstractParser's parseFrom methods add the initialization
         * check and handle the other input kinds. It is marked deprecated in favour of parser(),
         * which returns the same object.
         */
        @Deprecated
        public static final Parser<PIntrinsicsList>
                PARSER = new AbstractParser<PIntrinsicsList>() {
            @Override
            public PIntrinsicsList parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new PIntrinsicsList(input, extensionRegistry);
            }
        };

        public static Parser<PIntrinsicsList> parser() {
            return PARSER;
        }

        @Override
        public Parser<PIntrinsicsList> getParserForType() {
            return PARSER;
        }

        @Override
        public PIntrinsicsList getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read view of a PIntrinsics or its Builder: one repeated list of PIntrinsic entries, with
     * whole-list and per-index access.
     */
    public interface PIntrinsicsOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        java.util.List<PIntrinsic>
        getIntrinsicList();

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        PIntrinsic getIntrinsic(int index);

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        int getIntrinsicCount();

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        java.util.List<? extends PIntrinsicOrBuilder>
        getIntrinsicOrBuilderList();

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        PIntrinsicOrBuilder getIntrinsicOrBuilder(
                int index);
    }

    /**
     * Protobuf type {@code Intrinsics.PIntrinsics}
     */
    public static final class PIntrinsics extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:Intrinsics.PIntrinsics)
            PIntrinsicsOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use PIntrinsics.newBuilder() to construct.
        private PIntrinsics(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Starts with the shared immutable empty list, so a default message holds an empty,
         * unmodifiable list rather than null.
         */
        private PIntrinsics() {
            intrinsic_ = java.util.Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new PIntrinsics();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private PIntrinsics(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            // Local flag recording whether intrinsic_ has been swapped for a growable ArrayList
            // during this parse. Only the first entry triggers the swap, so input with no entries
            // keeps the shared empty list.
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
                        // Tag 10 is field 1, length-delimited, and carries one PIntrinsic per
                        // occurrence. Every occurrence appends, so the order on the wire becomes
                        // the list order.
                        case 10: {
                            if ((mutable_bitField0_ & 0x00000001) == 0) {
                                intrinsic_ = new java.util.ArrayList<PIntrinsic>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            intrinsic_.add(
                                    input.readMessage(
                                            PIntrinsic.PARSER,
                                            extensionRegistry));
                            break;
                        }
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                // If a list was allocated it is wrapped read-only in the finally block, so even a
                // partial message attached to an exception cannot be changed through
                // getIntrinsicList.
                if ((mutable_bitField0_ & 0x00000001) != 0) {
                    intrinsic_ = java.util.Collections.unmodifiableList(intrinsic_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsics_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsics_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PIntrinsics.class, Builder.class);
        }

        public static final int INTRINSIC_FIELD_NUMBER = 1;
        /**
         * Returned directly by the getters below, without a copy.
         */
        private java.util.List<PIntrinsic> intrinsic_;

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        @Override
        public java.util.List<PIntrinsic> getIntrinsicList() {
            // No copy is made; the caller shares the message's list and cannot modify it through
            // this reference.
            return intrinsic_;
        }

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        @Override
        public java.util.List<? extends PIntrinsicOrBuilder> getIntrinsicOrBuilderList() {
            return intrinsic_;
        }

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        @Override
        public int getIntrinsicCount() {
            return intrinsic_.size();
        }

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        @Override
        public PIntrinsic getIntrinsic(int index) {
            // An index outside 0 to size - 1 throws from the list itself; for example, index 2 on
            // a two-entry list fails.
            return intrinsic_.get(index);
        }

        /**
         * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
         */
        @Override
        public PIntrinsicOrBuilder getIntrinsicOrBuilder(
                int index) {
            return intrinsic_.get(index);
        }

        /**
         * Same caching scheme as PIntrinsicsList: -1 before the first call and 1 after it.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Each entry is written as its own field 1 record in list order. An empty list writes
            // nothing for this field.
            for (int i = 0; i < intrinsic_.size(); i++) {
                output.writeMessage(1, intrinsic_.get(i));
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // The size of each entry includes the tag byte and the length varint. For example,
            // three entries of 5 bytes each give 3 × (1 + 1 + 5) = 21.
            for (int i = 0; i < intrinsic_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(1, intrinsic_.get(i));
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
            if (!(obj instanceof PIntrinsics)) {
                return super.equals(obj);
            }
            PIntrinsics other = (PIntrinsics) obj;

            // List equality is element by element and in order, so the same entries in a different
            // order make the messages unequal.
            if (!getIntrinsicList()
                    .equals(other.getIntrinsicList())) {
                return false;
            }
            return unknownFields.equals(other.unknownFields);
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            // An empty list adds nothing, matching the way equals treats an absent repeated field
            // and an empty one alike.
            if (getIntrinsicCount() > 0) {
                hash = (37 * hash) + INTRINSIC_FIELD_NUMBER;
                hash = (53 * hash) + getIntrinsicList().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static PIntrinsics parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsics parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsics parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsics parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsics parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsics parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsics parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            // Stream parsing, as for PIntrinsicsList, keeps genuine I/O failures as IOException.
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PIntrinsics parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static PIntrinsics parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static PIntrinsics parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static PIntrinsics parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PIntrinsics parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PIntrinsics prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code Intrinsics.PIntrinsics}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:Intrinsics.PIntrinsics)
                PIntrinsicsOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsics_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsics_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PIntrinsics.class, Builder.class);
            }

            // Construct using com.welbezo.common.messages.IntrinsicProto.PIntrinsics.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // The repeated field builder is made up front only when the runtime flag is on;
                // otherwise the plain list is used until an element builder is requested.
                if (PIntrinsics.alwaysUseFieldBuilders) {
                    getIntrinsicFieldBuilder();
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                // With no field builder, the list goes back to the shared empty list and the
                // ownership bit is cleared; otherwise the field builder empties itself.
                if (intrinsicBuilder_ == null) {
                    intrinsic_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                } else {
                    intrinsicBuilder_.clear();
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsics_descriptor;
            }

            @Override
            public PIntrinsics getDefaultInstanceForType() {
                return PIntrinsics.getDefaultInstance();
            }

            @Override
            public PIntrinsics build() {
                PIntrinsics result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PIntrinsics buildPartial() {
                PIntrinsics result =
                        new PIntrinsics(this);
                int from_bitField0_ = bitField0_;
                // On the plain path the builder's own list is frozen into an unmodifiable wrapper
                // and the ownership bit is dropped, so the message and the builder share one
                // read-only list. A later edit then copies it first through
                // ensureIntrinsicIsMutable instead of changing the built message.
                if (intrinsicBuilder_ == null) {
                    if ((bitField0_ & 0x00000001) != 0) {
                        intrinsic_ =
                                java.util.Collections.unmodifiableList(intrinsic_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.intrinsic_ = intrinsic_;
                } else {
                    // With a field builder, build produces the list from its current entries.
                    result.intrinsic_ = intrinsicBuilder_.build();
                }
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof PIntrinsics) {
                    return mergeFrom((PIntrinsics) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PIntrinsics other) {
                if (other == PIntrinsics.getDefaultInstance()) {
                    return this;
                }
                if (intrinsicBuilder_ == null) {
                    // Appends other's entries after this builder's. An empty builder simply adopts
                    // other's list and clears the ownership bit, so that list is copied only if it
                    // is edited later. For example, [A] merged with [B, C] gives [A, B, C], and []
                    // merged with [B] shares other's list.
                    if (!other.intrinsic_.isEmpty()) {
                        if (intrinsic_.isEmpty()) {
                            intrinsic_ = other.intrinsic_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensureIntrinsicIsMutable();
                            intrinsic_.addAll(other.intrinsic_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.intrinsic_.isEmpty()) {
                        // When a field builder exists but is empty, it is disposed of and other's
                        // list is adopted directly, and a new field builder is made only if the
                        // runtime flag requires one. A non-empty field builder has the messages
                        // appended to it.
                        if (intrinsicBuilder_.isEmpty()) {
                            intrinsicBuilder_.dispose();
                            intrinsicBuilder_ = null;
                            intrinsic_ = other.intrinsic_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            intrinsicBuilder_ =
                                    PIntrinsics.alwaysUseFieldBuilders ? getIntrinsicFieldBuilder() : null;
                        } else {
                            intrinsicBuilder_.addAllMessages(other.intrinsic_);
                        }
                    }
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                PIntrinsics parsedMessage = null;
                try {
                    parsedMessage = PIntrinsics.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (PIntrinsics) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Bit 0x1 means intrinsic_ is a list this builder owns and may modify. When the bit is
             * clear, intrinsic_ may be the shared empty list or a list shared with a message.
             */
            private int bitField0_;

            /**
             * Starts as the shared empty list with bit 0x1 clear, so the first add copies it into
             * a new ArrayList.
             */
            private java.util.List<PIntrinsic> intrinsic_ =
                    java.util.Collections.emptyList();

            /**
             * Copy-on-write guard. The first change after sharing copies the list into a new
             * ArrayList and sets the ownership bit; later changes reuse that copy. Every mutator
             * on the plain path calls this before touching the list.
             */
            private void ensureIntrinsicIsMutable() {
                if ((bitField0_ & 0x00000001) == 0) {
                    intrinsic_ = new java.util.ArrayList<PIntrinsic>(intrinsic_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * While this exists it holds all entries and intrinsic_ is null, so every accessor
             * checks it first. mergeFrom can dispose of an empty one and go back to the plain
             * list.
             */
            private RepeatedFieldBuilderV3<
                    PIntrinsic, PIntrinsic.Builder, PIntrinsicOrBuilder> intrinsicBuilder_;

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public java.util.List<PIntrinsic> getIntrinsicList() {
                if (intrinsicBuilder_ == null) {
                    // Returns a read-only view, so callers cannot change the builder's list
                    // through it.
                    return java.util.Collections.unmodifiableList(intrinsic_);
                } else {
                    return intrinsicBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public int getIntrinsicCount() {
                if (intrinsicBuilder_ == null) {
                    return intrinsic_.size();
                } else {
                    return intrinsicBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public PIntrinsic getIntrinsic(int index) {
                if (intrinsicBuilder_ == null) {
                    return intrinsic_.get(index);
                } else {
                    return intrinsicBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder setIntrinsic(
                    int index, PIntrinsic value) {
                if (intrinsicBuilder_ == null) {
                    // Null entries are rejected on the plain path before the copy-on-write step.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureIntrinsicIsMutable();
                    // The index must be within 0 to size - 1, otherwise the list throws.
                    intrinsic_.set(index, value);
                    onChanged();
                } else {
                    intrinsicBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder setIntrinsic(
                    int index, PIntrinsic.Builder builderForValue) {
                if (intrinsicBuilder_ == null) {
                    ensureIntrinsicIsMutable();
                    intrinsic_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    intrinsicBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder addIntrinsic(PIntrinsic value) {
                if (intrinsicBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureIntrinsicIsMutable();
                    intrinsic_.add(value);
                    onChanged();
                } else {
                    intrinsicBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder addIntrinsic(
                    int index, PIntrinsic value) {
                if (intrinsicBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureIntrinsicIsMutable();
                    // Inserting at an index shifts later entries to the right; valid indices run
                    // from 0 to size, where size appends.
                    intrinsic_.add(index, value);
                    onChanged();
                } else {
                    intrinsicBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder addIntrinsic(
                    PIntrinsic.Builder builderForValue) {
                if (intrinsicBuilder_ == null) {
                    ensureIntrinsicIsMutable();
                    intrinsic_.add(builderForValue.build());
                    onChanged();
                } else {
                    intrinsicBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder addIntrinsic(
                    int index, PIntrinsic.Builder builderForValue) {
                if (intrinsicBuilder_ == null) {
                    ensureIntrinsicIsMutable();
                    intrinsic_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    intrinsicBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder addAllIntrinsic(
                    Iterable<? extends PIntrinsic> values) {
                if (intrinsicBuilder_ == null) {
                    ensureIntrinsicIsMutable();
                    // Adds every element of values, in iteration order, after the copy-on-write
                    // step.
                    AbstractMessageLite.Builder.addAll(
                            values, intrinsic_);
                    onChanged();
                } else {
                    intrinsicBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder clearIntrinsic() {
                if (intrinsicBuilder_ == null) {
                    intrinsic_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    intrinsicBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public Builder removeIntrinsic(int index) {
                if (intrinsicBuilder_ == null) {
                    ensureIntrinsicIsMutable();
                    intrinsic_.remove(index);
                    onChanged();
                } else {
                    intrinsicBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public PIntrinsic.Builder getIntrinsicBuilder(
                    int index) {
                // Asking for an element builder switches the field to the repeated field builder,
                // after which intrinsic_ is null.
                return getIntrinsicFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public PIntrinsicOrBuilder getIntrinsicOrBuilder(
                    int index) {
                if (intrinsicBuilder_ == null) {
                    return intrinsic_.get(index);
                } else {
                    return intrinsicBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public java.util.List<? extends PIntrinsicOrBuilder>
            getIntrinsicOrBuilderList() {
                if (intrinsicBuilder_ != null) {
                    return intrinsicBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(intrinsic_);
                }
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public PIntrinsic.Builder addIntrinsicBuilder() {
                // Appends a new entry that starts as the default PIntrinsic and returns its
                // builder for editing in place.
                return getIntrinsicFieldBuilder().addBuilder(
                        PIntrinsic.getDefaultInstance());
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public PIntrinsic.Builder addIntrinsicBuilder(
                    int index) {
                return getIntrinsicFieldBuilder().addBuilder(
                        index, PIntrinsic.getDefaultInstance());
            }

            /**
             * <code>repeated .Intrinsics.PIntrinsic intrinsic = 1;</code>
             */
            public java.util.List<PIntrinsic.Builder>
            getIntrinsicBuilderList() {
                return getIntrinsicFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<
                    PIntrinsic, PIntrinsic.Builder, PIntrinsicOrBuilder>
            getIntrinsicFieldBuilder() {
                if (intrinsicBuilder_ == null) {
                    // The field builder is given the current list and told whether this builder
                    // owns it (bit 0x1). intrinsic_ is then set to null so that only the field
                    // builder holds the entries.
                    intrinsicBuilder_ = new RepeatedFieldBuilderV3<
                            PIntrinsic, PIntrinsic.Builder, PIntrinsicOrBuilder>(
                            intrinsic_,
                            (bitField0_ & 0x00000001) != 0,
                            getParentForChildren(),
                            isClean());
                    intrinsic_ = null;
                }
                return intrinsicBuilder_;
            }

            @Override
            public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:Intrinsics.PIntrinsics)
        }

        // @@protoc_insertion_point(class_scope:Intrinsics.PIntrinsics)
        private static final PIntrinsics DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new PIntrinsics();
        }

        public static PIntrinsics getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Deprecated
        public static final Parser<PIntrinsics>
                PARSER = new AbstractParser<PIntrinsics>() {
            @Override
            public PIntrinsics parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new PIntrinsics(input, extensionRegistry);
            }
        };

        public static Parser<PIntrinsics> parser() {
            return PARSER;
        }

        @Override
        public Parser<PIntrinsics> getParserForType() {
            return PARSER;
        }

        @Override
        public PIntrinsics getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read view of a PIntrinsic or its Builder: an optional enum type, plus a repeated string list
     * that can be read as String or as raw bytes.
     */
    public interface PIntrinsicOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
         *
         * @return Whether the type field is set.
         */
        boolean hasType();

        /**
         * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
         *
         * @return The type.
         */
        PIntrinsicType getType();

        /**
         * <code>repeated string names = 2;</code>
         *
         * @return A list containing the names.
         */
        java.util.List<String>
        getNamesList();

        /**
         * <code>repeated string names = 2;</code>
         *
         * @return The count of names.
         */
        int getNamesCount();

        /**
         * <code>repeated string names = 2;</code>
         *
         * @param index The index of the element to return.
         * @return The names at the given index.
         */
        String getNames(int index);

        /**
         * <code>repeated string names = 2;</code>
         *
         * @param index The index of the value to return.
         * @return The bytes of the names at the given index.
         */
        ByteString
        getNamesBytes(int index);
    }

    /**
     * Protobuf type {@code Intrinsics.PIntrinsic}
     */
    public static final class PIntrinsic extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:Intrinsics.PIntrinsic)
            PIntrinsicOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use PIntrinsic.newBuilder() to construct.
        private PIntrinsic(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private PIntrinsic() {
            // type_ starts at 1, the BOOL number, without its presence bit, so an unset type reads
            // as BOOL while hasType stays false. names starts as the shared empty lazy list.
            type_ = 1;
            names_ = LazyStringArrayList.EMPTY;
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new PIntrinsic();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        private PIntrinsic(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            }
            // Bit 0x2 of this local records whether names_ has been replaced by a growable list
            // during this parse.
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
                        // Tag 8 is field 1 with wire type 0, a varint holding the enum number.
                        case 8: {
                            int rawValue = input.readEnum();
                            // Numbers with no matching constant are kept rather than dropped: they
                            // go into the unknown fields under field 1, and the type stays unset.
                            // For example, raw value 27 gives null, so 27 is kept as an unknown
                            // varint, hasType is false, getType returns BOOL and writeTo sends 27
                            // again with the unknown fields.
                            @SuppressWarnings("deprecation")
                            PIntrinsicType value = PIntrinsicType.valueOf(rawValue);
                            if (value == null) {
                                unknownFields.mergeVarintField(1, rawValue);
                            } else {
                                bitField0_ |= 0x00000001;
                                // A later occurrence overwrites an earlier one, so the last
                                // recognised value wins.
                                type_ = rawValue;
                            }
                            break;
                        }
                        case 18: {
                            // Tag 18 is field 2, length-delimited. The raw bytes are stored as
                            // read and turned into a String only when an entry is read as one.
                            ByteString bs = input.readBytes();
                            if ((mutable_bitField0_ & 0x00000002) == 0) {
                                names_ = new LazyStringArrayList();
                                mutable_bitField0_ |= 0x00000002;
                            }
                            names_.add(bs);
                            break;
                        }
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                if ((mutable_bitField0_ & 0x00000002) != 0) {
                    // The lazy list is frozen into a read-only view in the finally block, which
                    // also covers partial results attached to an exception.
                    names_ = names_.getUnmodifiableView();
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsic_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsic_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PIntrinsic.class, Builder.class);
        }

        /**
         * Bit 0x1 marks type as present. names needs no presence bit because an empty list is its
         * unset state.
         */
        private int bitField0_;
        public static final int TYPE_FIELD_NUMBER = 1;
        private int type_;

        /**
         * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
         *
         * @return Whether the type field is set.
         */
        @Override
        public boolean hasType() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
         *
         * @return The type.
         */
        @Override
        public PIntrinsicType getType() {
            // Maps the stored number back to a constant and falls back to BOOL when it is not one
            // of 1 to 26.
            @SuppressWarnings("deprecation")
            PIntrinsicType result = PIntrinsicType.valueOf(type_);
            return result == null ? PIntrinsicType.BOOL : result;
        }

        public static final int NAMES_FIELD_NUMBER = 2;
        /**
         * Holds each name either as a String or as raw bytes and converts between them on demand.
         */
        private LazyStringList names_;

        /**
         * <code>repeated string names = 2;</code>
         *
         * @return A list containing the names.
         */
        public ProtocolStringList
        getNamesList() {
            // Returned without copying; the message's list is shared with the caller.
            return names_;
        }

        /**
         * <code>repeated string names = 2;</code>
         *
         * @return The count of names.
         */
        public int getNamesCount() {
            return names_.size();
        }

        /**
         * <code>repeated string names = 2;</code>
         *
         * @param index The index of the element to return.
         * @return The names at the given index.
         */
        public String getNames(int index) {
            // Returns the entry as a String, decoding stored bytes when needed.
            return names_.get(index);
        }

        /**
         * <code>repeated string names = 2;</code>
         *
         * @param index The index of the value to return.
         * @return The bytes of the names at the given index.
         */
        public ByteString
        getNamesBytes(int index) {
            // Returns the entry's bytes, encoding a stored String when needed.
            return names_.getByteString(index);
        }

        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // type is written only when its bit is set, so an unset type adds no bytes even though
            // type_ holds 1.
            if ((bitField0_ & 0x00000001) != 0) {
                output.writeEnum(1, type_);
            }
            for (int i = 0; i < names_.size(); i++) {
                // getRaw hands over whichever form is stored, String or bytes, so writing needs no
                // conversion back and forth.
                GeneratedMessageV3.writeString(output, 2, names_.getRaw(i));
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField0_ & 0x00000001) != 0) {
                // computeEnumSize counts one tag byte plus the varint of the number. For any value
                // from 1 to 26 that is 1 + 1 = 2 bytes.
                size += CodedOutputStream
                        .computeEnumSize(1, type_);
            }
            {
                // For names, each entry costs a length varint plus its UTF-8 bytes, and one tag
                // byte is added per entry because tag 18 fits in one byte. For example, "ab" and
                // "c" give (1 + 2) + (1 + 1) = 5 data bytes plus 2 tag bytes, 7 in total.
                int dataSize = 0;
                for (int i = 0; i < names_.size(); i++) {
                    dataSize += computeStringSizeNoTag(names_.getRaw(i));
                }
                size += dataSize;
                size += 1 * getNamesList().size();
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
            if (!(obj instanceof PIntrinsic)) {
                return super.equals(obj);
            }
            PIntrinsic other = (PIntrinsic) obj;

            if (hasType() != other.hasType()) {
                return false;
            }
            if (hasType()) {
                // Raw numbers are compared only when both sides have type set; when neither does,
                // type_ is ignored.
                if (type_ != other.type_) {
                    return false;
                }
            }
            // Names are compared element by element, in order.
            if (!getNamesList()
                    .equals(other.getNamesList())) {
                return false;
            }
            return unknownFields.equals(other.unknownFields);
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasType()) {
                hash = (37 * hash) + TYPE_FIELD_NUMBER;
                // The enum number itself is mixed in rather than a constant's identity hash, so
                // the result does not vary from one run to another.
                hash = (53 * hash) + type_;
            }
            if (getNamesCount() > 0) {
                hash = (37 * hash) + NAMES_FIELD_NUMBER;
                hash = (53 * hash) + getNamesList().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static PIntrinsic parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsic parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsic parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsic parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsic parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PIntrinsic parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PIntrinsic parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PIntrinsic parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static PIntrinsic parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static PIntrinsic parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static PIntrinsic parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static PIntrinsic parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(PIntrinsic prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code Intrinsics.PIntrinsic}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:Intrinsics.PIntrinsic)
                PIntrinsicOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsic_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return com.welbezo.common.messages.IntrinsicProto.internal_static_Intrinsics_PIntrinsic_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PIntrinsic.class, Builder.class);
            }

            // Construct using com.welbezo.common.messages.IntrinsicProto.PIntrinsic.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (PIntrinsic.alwaysUseFieldBuilders) {
                }
            }

            @Override
            public Builder clear() {
                super.clear();
                // Resets type_ to the BOOL number along with clearing its bit, matching a fresh
                // builder.
                type_ = 1;
                bitField0_ = (bitField0_ & ~0x00000001);
                // names goes back to the shared empty list, and clearing bit 0x2 makes the next
                // add copy before writing.
                names_ = LazyStringArrayList.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return IntrinsicProto.internal_static_Intrinsics_PIntrinsic_descriptor;
            }

            @Override
            public PIntrinsic getDefaultInstanceForType() {
                return PIntrinsic.getDefaultInstance();
            }

            @Override
            public PIntrinsic build() {
                PIntrinsic result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public PIntrinsic buildPartial() {
                PIntrinsic result = new PIntrinsic(this);
                int from_bitField0_ = bitField0_;
                // Only the type bit is carried over. The builder's 0x2 bit means ownership of
                // names, not presence, and is not part of the message's bits.
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x00000001) != 0) {
                    to_bitField0_ |= 0x00000001;
                }
                // type_ is copied even when unset, so an unset type carries the default number 1.
                result.type_ = type_;
                if ((bitField0_ & 0x00000002) != 0) {
                    // Freezes the builder's names into a read-only view and gives up ownership, so
                    // the message and the builder share it until the builder's next edit copies
                    // it.
                    names_ = names_.getUnmodifiableView();
                    bitField0_ = (bitField0_ & ~0x00000002);
                }
                result.names_ = names_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof PIntrinsic) {
                    return mergeFrom((PIntrinsic) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(PIntrinsic other) {
                if (other == PIntrinsic.getDefaultInstance()) {
                    return this;
                }
                // A set type in other overwrites this builder's type, while an unset one leaves it
                // alone. Names from other are then appended after the existing ones.
                if (other.hasType()) {
                    setType(other.getType());
                }
                if (!other.names_.isEmpty()) {
                    if (names_.isEmpty()) {
                        // If this builder has no names, it adopts other's list directly and marks
                        // it as not owned, putting off any copy until the next edit.
                        names_ = other.names_;
                        bitField0_ = (bitField0_ & ~0x00000002);
                    } else {
                        ensureNamesIsMutable();
                        names_.addAll(other.names_);
                    }
                    onChanged();
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                PIntrinsic parsedMessage = null;
                try {
                    parsedMessage = PIntrinsic.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (PIntrinsic) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0_;

            /**
             * Holds the default number 1, BOOL, while unset.
             */
            private int type_ = 1;

            /**
             * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
             *
             * @return Whether the type field is set.
             */
            public boolean hasType() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
             *
             * @return The type.
             */
            public PIntrinsicType getType() {
                @SuppressWarnings("deprecation")
                PIntrinsicType result = PIntrinsicType.valueOf(type_);
                return result == null ? PIntrinsicType.BOOL : result;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
             *
             * @param value The type to set.
             * @return This builder for chaining.
             */
            public Builder setType(PIntrinsicType value) {
                // Null is rejected; the constant's wire number is stored, not its ordinal, and the
                // presence bit is set.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                type_ = value.getNumber();
                onChanged();
                return this;
            }

            /**
             * <code>optional .Intrinsics.PIntrinsicType type = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearType() {
                bitField0_ = (bitField0_ & ~0x00000001);
                // Resetting to 1 keeps getType returning BOOL after a clear.
                type_ = 1;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared empty list; bit 0x2 tells whether names_ is a list this builder
             * owns and may modify.
             */
            private LazyStringList names_ = LazyStringArrayList.EMPTY;

            /**
             * Copy-on-write guard for names. The first edit after sharing, with the empty list or
             * a message's list, copies the entries into a new LazyStringArrayList.
             */
            private void ensureNamesIsMutable() {
                if ((bitField0_ & 0x00000002) == 0) {
                    names_ = new LazyStringArrayList(names_);
                    bitField0_ |= 0x00000002;
                }
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @return A list containing the names.
             */
            public ProtocolStringList
            getNamesList() {
                // Returns a read-only view, so callers cannot change the builder through it.
                return names_.getUnmodifiableView();
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @return The count of names.
             */
            public int getNamesCount() {
                return names_.size();
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @param index The index of the element to return.
             * @return The names at the given index.
             */
            public String getNames(int index) {
                return names_.get(index);
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @param index The index of the value to return.
             * @return The bytes of the names at the given index.
             */
            public ByteString
            getNamesBytes(int index) {
                return names_.getByteString(index);
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @param index The index to set the value at.
             * @param value The names to set.
             * @return This builder for chaining.
             */
            public Builder setNames(
                    int index, String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNamesIsMutable();
                // The index must be within 0 to size - 1, otherwise the list throws.
                names_.set(index, value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @param value The names to add.
             * @return This builder for chaining.
             */
            public Builder addNames(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNamesIsMutable();
                names_.add(value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @param values The names to add.
             * @return This builder for chaining.
             */
            public Builder addAllNames(
                    Iterable<String> values) {
                ensureNamesIsMutable();
                // Adds every element of values, in iteration order, after the copy-on-write step.
                AbstractMessageLite.Builder.addAll(
                        values, names_);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearNames() {
                names_ = LazyStringArrayList.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            /**
             * <code>repeated string names = 2;</code>
             *
             * @param value The bytes of the names to add.
             * @return This builder for chaining.
             */
            public Builder addNamesBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureNamesIsMutable();
                // Stores the bytes as given; they are turned into a String only when that entry is
                // read as one.
                names_.add(value);
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:Intrinsics.PIntrinsic)
        }

        // @@protoc_insertion_point(class_scope:Intrinsics.PIntrinsic)
        private static final PIntrinsic DEFAULT_INSTANCE;

        static {
            // Shared instance with type unset and no names, used by getDefaultInstance, newBuilder
            // and the early return in Builder.mergeFrom.
            DEFAULT_INSTANCE = new PIntrinsic();
        }

        public static PIntrinsic getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parser used by every static parseFrom method of PIntrinsic; parsePartialFrom runs the
         * private stream constructor.
         */
        @Deprecated
        public static final Parser<PIntrinsic>
                PARSER = new AbstractParser<PIntrinsic>() {
            @Override
            public PIntrinsic parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new PIntrinsic(input, extensionRegistry);
            }
        };

        public static Parser<PIntrinsic> parser() {
            return PARSER;
        }

        @Override
        public Parser<PIntrinsic> getParserForType() {
            return PARSER;
        }

        @Override
        public PIntrinsic getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Descriptors and accessor tables for the three messages. Each is assigned once in the static
     * initializer below and read by its message's getDescriptor and internalGetFieldAccessorTable.
     */
    private static final Descriptors.Descriptor
            internal_static_Intrinsics_PIntrinsicsList_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_Intrinsics_PIntrinsicsList_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_Intrinsics_PIntrinsics_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_Intrinsics_PIntrinsics_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_Intrinsics_PIntrinsic_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable internal_static_Intrinsics_PIntrinsic_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        // File-level descriptor; the message and enum descriptors are looked up from it by
        // position.
        return descriptor;
    }

    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized schema, split into concatenated string chunks. internalBuildGeneratedFileFrom
        // parses it as a whole, so it must stay consistent with the classes above.
        String[] descriptorData = {
                "\n\020Intrinsics.proto\022\nIntrinsics\"\243\001\n\017PInt" +
                "rinsicsList\022,\n\013array_types\030\001 \001(\0132\027.Intri" +
                "nsics.PIntrinsics\022.\n\rboxed_classes\030\002 \001(\0132" +
                "\027.Intrinsics.PIntrinsics\0222\n\021intrinsic_cl" +
                "asses\030\003 \001(\0132\027.Intrinsics.PIntrinsics\"8\n\013" +
                "PIntrinsics\022)\n\tintrinsic\030\001 \003(\0132\026.Intrins" +
                "ics.PIntrinsic\"E\n\nPIntrinsic\022(\n\004type\030\001 \001" +
                "(\0162\032.Intrinsics.PIntrinsicType\022\r\n\005names\030" +
                "\002 \003(\t*\213\003\n\016PIntrinsicType\022\010\n\004BOOL\020\001\022\010\n\004BY" +
                "TE\020\002\022\010\n\004CHAR\020\003\022\t\n\005SHORT\020\004\022\007\n\003INT\020\005\022\t\n\005FLO" +
                "AT\020\006\022\010\n\004LONG\020\007\022\n\n\006DOUBLE\020\010\022\r\n\tREFERENCE\020\t" +
                "\022\n\n\006STRING\020\n\022\t\n\005CLASS\020\013\022\016\n\nARRAY_LIST\020\014\022\017" +
                "\n\013LINKED_LIST\020\r\022\014\n\010HASH_MAP\020\016\022\027\n\023CONCURR" +
                "ENT_HASH_MAP\020\017\022\020\n\014THREAD_LOCAL\020\020\022\024\n\020THRE" +
                "AD_LOCAL_MAP\020\021\022\010\n\004UUID\020\022\022\014\n\010HASH_SET\020\023\022\n" +
                "\n\006THREAD\020\024\022\020\n\014CLASS_LOADER\020\025\022\021\n\rUNSIGNED" +
                "_BYTE\020\026\022\022\n\016UNSIGNED_SHORT\020\027\022\020\n\014UNSIGNED_" +
                "INT\020\030\022\021\n\rUNSIGNED_LONG\020\031\022\016\n\nDICTIONARY\020\032" +
                "B/\n\035com.welbezo.common.messagesB\016Intri" +
                "nsicProto"
        };
        // Builds the file descriptor from the serialized data, passing an empty array of
        // dependency descriptors.
        descriptor = Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        });
        // Message descriptors are fetched by declaration index: 0 for PIntrinsicsList, 1 for
        // PIntrinsics and 2 for PIntrinsic. Changing the message order in the schema would mean
        // changing these indices too.
        internal_static_Intrinsics_PIntrinsicsList_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The table lists the camel-case property names in field order.
        // ensureFieldAccessorsInitialized later resolves them by reflection to methods such as
        // getArrayTypes and hasArrayTypes.
        internal_static_Intrinsics_PIntrinsicsList_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Intrinsics_PIntrinsicsList_descriptor,
                new String[]{"ArrayTypes", "BoxedClasses", "IntrinsicClasses",});
        internal_static_Intrinsics_PIntrinsics_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_Intrinsics_PIntrinsics_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Intrinsics_PIntrinsics_descriptor,
                new String[]{"Intrinsic",});
        internal_static_Intrinsics_PIntrinsic_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // PIntrinsic's table names Type and Names, which resolve to the type accessors and the
        // names list accessors of the message and its Builder.
        internal_static_Intrinsics_PIntrinsic_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_Intrinsics_PIntrinsic_descriptor,
                new String[]{"Type", "Names",});
    }

    // @@protoc_insertion_point(outer_class_scope)
}
