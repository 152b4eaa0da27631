/*
 * Defines the serialized form of per-domain sign-in settings: a top-level PDomainAuthSettings
 * record that may embed a PSamlSettings and a PLdapSettings sub-record, plus the DomainAuthType
 * and PDomainUserRoles enums that its type and default-role fields hold. Each record is immutable
 * and fills itself from a CodedInputStream in a private constructor that switches on wire tags,
 * and it is created or edited only through its nested Builder. Both message and builder track
 * which optional fields are set in a private bit mask, which buildPartial copies across. Every
 * type finds its descriptor by index into a schema that the static block at the bottom decodes, so
 * reflective calls depend on that block having run.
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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Outer holder for the message and enum types, plus the static descriptor tables that reflection
 * and the FieldAccessorTables read; it has no state of its own beyond those statics.
 */
public final class DomainAuthProto {
  /**
   * Private so that no instance is ever made; every member is static or a nested type.
   */
  private DomainAuthProto() {
  }

  /**
   * The body is empty, so calling it leaves the registry unchanged; callers can still register
   * this file the same way as files that do add extensions.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    // The cast selects the Lite overload above; without it the call would bind to this same method
    // and recurse until the stack overflowed.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  /**
   * Wire numbers start at 1, so each constant's number is its ordinal plus one: SAML has ordinal 0
   * and number 1, LDAP has ordinal 2 and number 3.
   */
  public enum DomainAuthType implements ProtocolMessageEnum {
    SAML(1), CUSTOM_HEADER(2), LDAP(3);

    /**
     * Compile-time constants let callers switch on raw wire numbers without first mapping them to
     * constants.
     */
    public static final int SAML_VALUE = 1;
    public static final int CUSTOM_HEADER_VALUE = 2;
    public static final int LDAP_VALUE = 3;

    /**
     * Returns the wire number written to the stream, not the ordinal; the two always differ by one
     * here.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * Kept only as a forwarder to forNumber; the parsing constructors still call it, under a
     * warning suppression.
     */
    @Deprecated
    public static DomainAuthType valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Any number outside 1..3, such as 0 or 4, yields null, and callers treat null as an
     * unrecognised value rather than an error.
     */
    public static DomainAuthType forNumber(int value) {
      switch (value) {
        case 1: return SAML;
        case 2: return CUSTOM_HEADER;
        case 3: return LDAP;
        default: return null;
      }
    }

    /**
     * Exposes number-to-constant lookup to the runtime, which uses it when a field's enum type is
     * known only through reflection.
     */
    public static Internal.EnumLiteMap<DomainAuthType> internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Delegates to forNumber, so the map shares its null-for-unknown behaviour.
     */
    private static final Internal.EnumLiteMap<DomainAuthType> internalValueMap = new Internal.EnumLiteMap<DomainAuthType>() {public DomainAuthType findValueByNumber(int number) {return DomainAuthType.forNumber(number);}};

    /**
     * Indexes the descriptor's value list by ordinal, so the order of the constants above must
     * match the order of values in the schema.
     */
    public final Descriptors.EnumValueDescriptor getValueDescriptor() {
      return getDescriptor().getValues().get(ordinal());
    }

    public final Descriptors.EnumDescriptor getDescriptorForType() {
      return getDescriptor();
    }

    /**
     * Index 0 among the file's enum types; PDomainUserRoles uses index 1, so reordering the enums
     * in the schema would require changing both.
     */
    public static final Descriptors.EnumDescriptor getDescriptor() {
      return DomainAuthProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh copy of the array on every call.
     */
    private static final DomainAuthType[] VALUES = values();

    /**
     * The descriptor check stops a value of another enum, whose index could fall inside this
     * array, from being mapped to an unrelated constant.
     */
    public static DomainAuthType valueOf(Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
      }
      // The descriptor index matches the ordinal: the descriptor for LDAP has index 2, and
      // VALUES[2] is LDAP.
      return VALUES[desc.getIndex()];
    }

    /**
     * Wire number given in each constant's declaration; fixed for the life of the constant.
     */
    private final int value;

    DomainAuthType(int value) {
      this.value = value;
    }
  }

  /**
   * Four role levels numbered 1 to 4; number 1, NO_ACCESS, is the value the settings message uses
   * when no default role is set.
   */
  public enum PDomainUserRoles implements ProtocolMessageEnum {
    NO_ACCESS(1), VIEWER(2), MEMBER(3), ADMIN(4);

    public static final int NO_ACCESS_VALUE = 1;
    public static final int VIEWER_VALUE = 2;
    public static final int MEMBER_VALUE = 3;
    public static final int ADMIN_VALUE = 4;

    /**
     * Returns the wire number, so ADMIN gives 4 although its ordinal is 3.
     */
    public final int getNumber() {
      return value;
    }

    /**
     * Forwards to forNumber; kept for the parsing code, which calls it under a warning
     * suppression.
     */
    @Deprecated
    public static PDomainUserRoles valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Numbers 0, 5 and above, and negatives, yield null; the parser stores such values as unknown
     * fields instead of failing.
     */
    public static PDomainUserRoles forNumber(int value) {
      switch (value) {
        case 1: return NO_ACCESS;
        case 2: return VIEWER;
        case 3: return MEMBER;
        case 4: return ADMIN;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<PDomainUserRoles> internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Number-to-constant lookup for the runtime; it returns null for any number forNumber does not
     * know.
     */
    private static final Internal.EnumLiteMap<PDomainUserRoles> internalValueMap = new Internal.EnumLiteMap<PDomainUserRoles>() {public PDomainUserRoles findValueByNumber(int number) {return PDomainUserRoles.forNumber(number);}};

    /**
     * Relies on the constants being declared in the same order as the schema lists the values.
     */
    public final Descriptors.EnumValueDescriptor getValueDescriptor() {
      return getDescriptor().getValues().get(ordinal());
    }

    public final Descriptors.EnumDescriptor getDescriptorForType() {
      return getDescriptor();
    }

    /**
     * Index 1 among the file's enum types; it comes second after DomainAuthType.
     */
    public static final Descriptors.EnumDescriptor getDescriptor() {
      return DomainAuthProto.getDescriptor().getEnumTypes().get(1);
    }

    /**
     * Cached copy of values() so that lookups by descriptor index do not allocate.
     */
    private static final PDomainUserRoles[] VALUES = values();

    /**
     * Rejects a descriptor from any other enum before indexing: the VIEWER descriptor has index 1,
     * so it maps to VALUES[1], which is VIEWER.
     */
    public static PDomainUserRoles valueOf(Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    PDomainUserRoles(int value) {
      this.value = value;
    }
  }

  /**
   * Read-only view shared by the message and its Builder, so code that only reads settings can
   * take either one without building first.
   */
  public interface PDomainAuthSettingsOrBuilder extends MessageOrBuilder {
    /**
     * Each has method reports the presence bit, so a field explicitly set to "" or false is told
     * apart from one never set.
     */
    boolean hasDomainName();

    /**
     * Returns "" when the field is unset; use hasDomainName to tell an empty value from an absent
     * one.
     */
    String getDomainName();

    /**
     * The Bytes variant gives the raw UTF-8 encoding, avoiding a decode when the caller only needs
     * the bytes.
     */
    ByteString getDomainNameBytes();

    boolean hasType();

    /**
     * Never null: when the stored number has no constant, SAML is returned.
     */
    DomainAuthType getType();

    boolean hasSamlSettings();

    /**
     * Never null: the default instance is returned when no SAML settings are present.
     */
    PSamlSettings getSamlSettings();

    /**
     * On a Builder this can return a live nested builder instead of a built message.
     */
    PSamlSettingsOrBuilder getSamlSettingsOrBuilder();

    boolean hasLdapSettings();

    PLdapSettings getLdapSettings();

    PLdapSettingsOrBuilder getLdapSettingsOrBuilder();

    boolean hasDomainInitializer();

    String getDomainInitializer();

    ByteString getDomainInitializerBytes();

    boolean hasAutoLoginRedirect();

    /**
     * Returns false when unset, so only hasAutoLoginRedirect tells an explicit false from an
     * absent value.
     */
    boolean getAutoLoginRedirect();

    boolean hasRequestSignAlgorithm();

    String getRequestSignAlgorithm();

    ByteString getRequestSignAlgorithmBytes();

    boolean hasGroupEnvRoleSeparator();

    String getGroupEnvRoleSeparator();

    ByteString getGroupEnvRoleSeparatorBytes();

    boolean hasGroupAllowNonStrictDef();

    boolean getGroupAllowNonStrictDef();

    boolean hasGroupAttributeName();

    String getGroupAttributeName();

    ByteString getGroupAttributeNameBytes();

    boolean hasDefaultRole();

    /**
     * Never null: it falls back to NO_ACCESS, which is also the value when the field is unset.
     */
    PDomainUserRoles getDefaultRole();

    boolean hasDomainDisabled();

    /**
     * False both when set to false and when unset.
     */
    boolean getDomainDisabled();
  }
  /**
   * Immutable settings record with twelve optional fields; whether each is present is kept in
   * bitField0_, and values not present hold the defaults the no-arg constructor sets.
   */
  public static final class PDomainAuthSettings extends
      GeneratedMessageV3 implements
      PDomainAuthSettingsOrBuilder {
    private static final long serialVersionUID = 0L;

    /**
     * The base constructor takes the builder's unknown fields; buildPartial then assigns the
     * declared fields and the presence mask directly.
     */
    private PDomainAuthSettings(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Sets the string fields to "" and both enums to number 1; the booleans stay false and the
     * message references stay null. Both the default instance and every parse start from this
     * state.
     */
    private PDomainAuthSettings() {
      domainName_ = "";
      type_ = 1;
      domainInitializer_ = "";
      requestSignAlgorithm_ = "";
      groupEnvRoleSeparator_ = "";
      groupAttributeName_ = "";
      defaultRole_ = 1;
    }

    /**
     * Called by the runtime when it needs a blank instance of this type; the argument exists only
     * to separate this from other overloads.
     */
    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new PDomainAuthSettings();
    }

    /**
     * Holds fields with tags this class does not recognise, and enum numbers it cannot map, so
     * writeTo can emit them again unchanged.
     */
    @java.lang.Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads field after field until readTag returns 0 at the end of input, or until
     * parseUnknownField reports an end-group tag. Each tag is the field number shifted left by
     * three, ORed with the wire type.
     */
    private PDomainAuthSettings(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Runs the no-arg constructor first, so fields absent from the input keep their defaults.
      this();
      // A null registry is rejected before anything is read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      int mutable_bitField0_ = 0;
      // Collects unrecognised data during the loop; the finally block turns it into the message's
      // immutable set, even when parsing fails partway.
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // Returns 0 at the end of the stream, which the first case treats as normal completion.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // Tag 10 is field 1 (1 << 3 = 8) plus wire type 2 for length-delimited data.
            case 10: {
              // Kept as raw bytes; decoding to a String is put off until getDomainName, so invalid
              // UTF-8 does not make parsing fail here.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              domainName_ = bs;
              break;
            }
            // Tag 16 is field 2 (2 << 3) with wire type 0, a varint.
            case 16: {
              int rawValue = input.readEnum();
                // A number with no constant maps to null here instead of throwing.
                @SuppressWarnings("deprecation")
              DomainAuthType value = DomainAuthType.valueOf(rawValue);
              if (value == null) {
                // The number is kept as an unknown varint under field 2 and the presence bit stays
                // clear, so hasType is false and getType returns SAML, yet writeTo still emits the
                // original number.
                unknownFields.mergeVarintField(2, rawValue);
              } else {
                bitField0_ |= 0x00000002;
                type_ = rawValue;
              }
              break;
            }
            // Tag 26 is field 3 (3 << 3 = 24) plus wire type 2.
            case 26: {
              PSamlSettings.Builder subBuilder = null;
              // If field 3 already appeared earlier in the same input, the second occurrence is
              // merged into the first instead of replacing it, which is how repeated occurrences
              // of a singular message field combine.
              if (((bitField0_ & 0x00000004) != 0)) {
                subBuilder = samlSettings_.toBuilder();
              }
              // Parses the nested length-delimited bytes with the sub-message's own parser and the
              // same extension registry.
              samlSettings_ = input.readMessage(PSamlSettings.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(samlSettings_);
                // buildPartial is used because the merged value need not pass an initialization
                // check at this stage.
                samlSettings_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000004;
              break;
            }
            // Tag 34 is field 4 plus wire type 2. It sets bit 0x10, not 0x08: presence bits follow
            // declaration order, in which ldap_settings comes before domain_initializer, while
            // tags follow field numbers.
            case 34: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000010;
              domainInitializer_ = bs;
              break;
            }
            // Tag 40 is field 5 (5 << 3) with varint wire type 0; any non-zero varint reads as
            // true.
            case 40: {
              bitField0_ |= 0x00000020;
              autoLoginRedirect_ = input.readBool();
              break;
            }
            // Tag 50 is field 6 (48) plus wire type 2; it uses presence bit 0x08, the fourth
            // declared field.
            case 50: {
              PLdapSettings.Builder subBuilder = null;
              // As with the SAML field, a repeated occurrence merges into the value read earlier.
              if (((bitField0_ & 0x00000008) != 0)) {
                subBuilder = ldapSettings_.toBuilder();
              }
              ldapSettings_ = input.readMessage(PLdapSettings.PARSER, extensionRegistry);
              if (subBuilder != null) {
                subBuilder.mergeFrom(ldapSettings_);
                ldapSettings_ = subBuilder.buildPartial();
              }
              bitField0_ |= 0x00000008;
              break;
            }
            // Tag 58 is field 7 (56) plus wire type 2; the bytes are stored undecoded, like the
            // other strings.
            case 58: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000040;
              requestSignAlgorithm_ = bs;
              break;
            }
            // Tag 66 is field 8 (64) plus wire type 2.
            case 66: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000080;
              groupEnvRoleSeparator_ = bs;
              break;
            }
            // Tag 72 is field 9 (72) with wire type 0.
            case 72: {
              bitField0_ |= 0x00000100;
              groupAllowNonStrictDef_ = input.readBool();
              break;
            }
            // Tag 82 is field 10 (80) plus wire type 2.
            case 82: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000200;
              groupAttributeName_ = bs;
              break;
            }
            // Tag 88 is field 11 (88) with wire type 0; role numbers outside 1..4 go to the
            // unknown fields under 11, and the presence bit stays clear.
            case 88: {
              int rawValue = input.readEnum();
                @SuppressWarnings("deprecation")
              PDomainUserRoles value = PDomainUserRoles.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(11, rawValue);
              } else {
                bitField0_ |= 0x00000400;
                defaultRole_ = rawValue;
              }
              break;
            }
            // Tag 96 is field 12 (96) with wire type 0, the last declared field.
            case 96: {
              bitField0_ |= 0x00000800;
              domainDisabled_ = input.readBool();
              break;
            }
            // Any other tag, including a known field number sent with an unexpected wire type, is
            // kept in unknownFields; a false return marks an end-group tag and ends the loop.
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
        // Attaches the partly filled message so that callers such as Builder.mergeFrom can recover
        // the fields read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Other I/O failures are wrapped, so this constructor throws only
        // InvalidProtocolBufferException, and the partial message is attached in the same way.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Runs on both success and failure, so a partial message handed out through the exception
        // never has a null unknown-field set.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Static lookup into the table filled by DomainAuthProto's static block; it is the same
     * descriptor object for every instance.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return DomainAuthProto.internal_static_domainauth_PDomainAuthSettings_descriptor;
    }

    /**
     * Maps descriptor fields to the accessor methods by name; ensureFieldAccessorsInitialized
     * binds them lazily on first reflective use.
     */
    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DomainAuthProto.internal_static_domainauth_PDomainAuthSettings_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PDomainAuthSettings.class, Builder.class);
    }

    /**
     * Presence mask in declaration order: 0x1 domain name, 0x2 type, 0x4 SAML, 0x8 LDAP, 0x10
     * initializer, 0x20 auto-login redirect, 0x40 sign algorithm, 0x80 separator, 0x100 non-strict
     * flag, 0x200 attribute name, 0x400 default role, 0x800 disabled.
     */
    private int bitField0_;
    public static final int DOMAIN_NAME_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString; volatile so that a conversion cached by one thread is
     * seen by others reading the same immutable message.
     */
    private volatile Object domainName_;
    public boolean hasDomainName() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * Decodes stored bytes on first call and caches the String only when the bytes are valid
     * UTF-8; invalid bytes are decoded again on every call, and the raw bytes are kept so writeTo
     * re-emits them unchanged.
     */
    public String getDomainName() {
      Object ref = domainName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          domainName_ = s;
        }
        return s;
      }
    }
    /**
     * The reverse conversion: it encodes a stored String once and caches the ByteString in its
     * place, so repeated serialization avoids re-encoding.
     */
    public ByteString
        getDomainNameBytes() {
      Object ref = domainName_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        domainName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int TYPE_FIELD_NUMBER = 2;
    /**
     * Raw wire number, kept as an int so that getType can apply its fallback; it starts at 1.
     */
    private int type_;
    public boolean hasType() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * Maps the stored number back to a constant, with SAML as the fallback when no constant
     * matches.
     */
    public DomainAuthType getType() {
      @SuppressWarnings("deprecation")
      DomainAuthType result = DomainAuthType.valueOf(type_);
      return result == null ? DomainAuthType.SAML : result;
    }

    public static final int SAML_SETTINGS_FIELD_NUMBER = 3;
    /**
     * Stays null until a value is parsed or built in; the getters below substitute the default
     * instance so callers never see null.
     */
    private PSamlSettings samlSettings_;
    public boolean hasSamlSettings() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    public PSamlSettings getSamlSettings() {
      return samlSettings_ == null ? PSamlSettings.getDefaultInstance() : samlSettings_;
    }
    /**
     * The immutable message serves as its own read-only view, so the same object is returned as
     * from getSamlSettings.
     */
    public PSamlSettingsOrBuilder getSamlSettingsOrBuilder() {
      return samlSettings_ == null ? PSamlSettings.getDefaultInstance() : samlSettings_;
    }

    public static final int LDAP_SETTINGS_FIELD_NUMBER = 6;
    /**
     * Field number 6 but fourth in declaration order, hence presence bit 0x08.
     */
    private PLdapSettings ldapSettings_;
    public boolean hasLdapSettings() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * Returns the shared empty default instance when no LDAP settings are present, never null.
     */
    public PLdapSettings getLdapSettings() {
      return ldapSettings_ == null ? PLdapSettings.getDefaultInstance() : ldapSettings_;
    }
    public PLdapSettingsOrBuilder getLdapSettingsOrBuilder() {
      return ldapSettings_ == null ? PLdapSettings.getDefaultInstance() : ldapSettings_;
    }

    public static final int DOMAIN_INITIALIZER_FIELD_NUMBER = 4;
    /**
     * Field number 4 with presence bit 0x10; it holds a String or ByteString like the other text
     * fields.
     */
    private volatile Object domainInitializer_;
    public boolean hasDomainInitializer() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * Same lazy decode-and-cache rule as getDomainName: it caches only when the bytes are valid
     * UTF-8.
     */
    public String getDomainInitializer() {
      Object ref = domainInitializer_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          domainInitializer_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes and caches on first call when the field currently holds a String.
     */
    public ByteString
        getDomainInitializerBytes() {
      Object ref = domainInitializer_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        domainInitializer_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int AUTO_LOGIN_REDIRECT_FIELD_NUMBER = 5;
    /**
     * Defaults to false; only the 0x20 bit records whether a value was given.
     */
    private boolean autoLoginRedirect_;
    public boolean hasAutoLoginRedirect() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    public boolean getAutoLoginRedirect() {
      return autoLoginRedirect_;
    }

    public static final int REQUEST_SIGN_ALGORITHM_FIELD_NUMBER = 7;
    /**
     * Field 7, presence bit 0x40, stored lazily as String or ByteString.
     */
    private volatile Object requestSignAlgorithm_;
    public boolean hasRequestSignAlgorithm() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * Decodes bytes read from the wire on first access; invalid UTF-8 is decoded again on each
     * call because nothing is cached.
     */
    public String getRequestSignAlgorithm() {
      Object ref = requestSignAlgorithm_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          requestSignAlgorithm_ = s;
        }
        return s;
      }
    }
    /**
     * Returns the UTF-8 bytes, caching the encoding when the field held a String.
     */
    public ByteString
        getRequestSignAlgorithmBytes() {
      Object ref = requestSignAlgorithm_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        requestSignAlgorithm_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int GROUP_ENV_ROLE_SEPARATOR_FIELD_NUMBER = 8;
    /**
     * Field 8, presence bit 0x80; same lazy String-or-bytes storage.
     */
    private volatile Object groupEnvRoleSeparator_;
    public boolean hasGroupEnvRoleSeparator() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * Caches the decoded String only for valid UTF-8 input.
     */
    public String getGroupEnvRoleSeparator() {
      Object ref = groupEnvRoleSeparator_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          groupEnvRoleSeparator_ = s;
        }
        return s;
      }
    }
    /**
     * Caches the encoded form, replacing the String reference.
     */
    public ByteString
        getGroupEnvRoleSeparatorBytes() {
      Object ref = groupEnvRoleSeparator_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        groupEnvRoleSeparator_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int GROUP_ALLOW_NON_STRICT_DEF_FIELD_NUMBER = 9;
    /**
     * Field 9, presence bit 0x100; false when unset.
     */
    private boolean groupAllowNonStrictDef_;
    public boolean hasGroupAllowNonStrictDef() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    public boolean getGroupAllowNonStrictDef() {
      return groupAllowNonStrictDef_;
    }

    public static final int GROUP_ATTRIBUTENAME_FIELD_NUMBER = 10;
    /**
     * Field 10, presence bit 0x200; the constant name above is used exactly as declared.
     */
    private volatile Object groupAttributeName_;
    public boolean hasGroupAttributeName() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * Same decode-and-cache rule as the other string getters.
     */
    public String getGroupAttributeName() {
      Object ref = groupAttributeName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          groupAttributeName_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a stored String once and keeps the bytes.
     */
    public ByteString
        getGroupAttributeNameBytes() {
      Object ref = groupAttributeName_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        groupAttributeName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int DEFAULT_ROLE_FIELD_NUMBER = 11;
    /**
     * Raw wire number for the default role; it starts at 1 and holds only numbers that mapped to a
     * constant when parsed.
     */
    private int defaultRole_;
    public boolean hasDefaultRole() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * Falls back to NO_ACCESS for a number with no constant, the same constant the unset value 1
     * maps to.
     */
    public PDomainUserRoles getDefaultRole() {
      @SuppressWarnings("deprecation")
      PDomainUserRoles result = PDomainUserRoles.valueOf(defaultRole_);
      return result == null ? PDomainUserRoles.NO_ACCESS : result;
    }

    public static final int DOMAIN_DISABLED_FIELD_NUMBER = 12;
    /**
     * Field 12, presence bit 0x800; false when unset.
     */
    private boolean domainDisabled_;
    public boolean hasDomainDisabled() {
      return ((bitField0_ & 0x00000800) != 0);
    }
    public boolean getDomainDisabled() {
      return domainDisabled_;
    }

    /**
     * Memo for isInitialized: -1 means not yet checked, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * No field here is required, so the first check stores 1 and every later call returns true at
     * once.
     */
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes present fields in ascending field-number order, which is why bits 0x10 and 0x20 are
     * tested before 0x08, then appends the unknown fields; absent fields produce no bytes at all.
     */
    @java.lang.Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        // writeString accepts whichever of String or ByteString the field holds, so bytes read
        // from the wire go out unchanged.
        GeneratedMessageV3.writeString(output, 1, domainName_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // Writes the raw number; an unrecognised number never reaches this line because it lives
        // in unknownFields instead.
        output.writeEnum(2, type_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        // Writes tag 26, then a varint length, then the nested message's bytes.
        output.writeMessage(3, getSamlSettings());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        // Field 4 is written here, before field 6 below, keeping the output in field-number order.
        GeneratedMessageV3.writeString(output, 4, domainInitializer_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        output.writeBool(5, autoLoginRedirect_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        // LDAP settings go out after fields 4 and 5 even though their presence bit is lower.
        output.writeMessage(6, getLdapSettings());
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        GeneratedMessageV3.writeString(output, 7, requestSignAlgorithm_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        GeneratedMessageV3.writeString(output, 8, groupEnvRoleSeparator_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        output.writeBool(9, groupAllowNonStrictDef_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        GeneratedMessageV3.writeString(output, 10, groupAttributeName_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        output.writeEnum(11, defaultRole_);
      }
      if (((bitField0_ & 0x00000800) != 0)) {
        output.writeBool(12, domainDisabled_);
      }
      // Unknown fields go last, so data this class cannot interpret survives a parse-and-write
      // cycle.
      unknownFields.writeTo(output);
    }

    /**
     * Memoized in memoizedSize, where -1 means not computed; caching is valid because a built
     * message's fields never change.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // For a domain name of "ab", the size is 1 tag byte + 1 length byte + 2 content bytes = 4.
      if (((bitField0_ & 0x00000001) != 0)) {
        size += GeneratedMessageV3.computeStringSize(1, domainName_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // Type LDAP (number 3) costs 1 tag byte + 1 varint byte = 2.
        size += CodedOutputStream
          .computeEnumSize(2, type_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        // A nested message whose own size is 5 adds 1 tag byte + 1 length byte + 5 = 7.
        size += CodedOutputStream
          .computeMessageSize(3, getSamlSettings());
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += GeneratedMessageV3.computeStringSize(4, domainInitializer_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        // A boolean field always costs 2 bytes: 1 tag byte and 1 value byte.
        size += CodedOutputStream
          .computeBoolSize(5, autoLoginRedirect_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
          .computeMessageSize(6, getLdapSettings());
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += GeneratedMessageV3.computeStringSize(7, requestSignAlgorithm_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += GeneratedMessageV3.computeStringSize(8, groupEnvRoleSeparator_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        size += CodedOutputStream
          .computeBoolSize(9, groupAllowNonStrictDef_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        size += GeneratedMessageV3.computeStringSize(10, groupAttributeName_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        size += CodedOutputStream
          .computeEnumSize(11, defaultRole_);
      }
      if (((bitField0_ & 0x00000800) != 0)) {
        size += CodedOutputStream
          .computeBoolSize(12, domainDisabled_);
      }
      // The unknown fields are included so that the total matches exactly what writeTo emits.
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Compares presence first, then values field by field; strings are compared in decoded form,
     * enums by raw number, and nested messages with their own equals.
     */
    @java.lang.Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Objects of any other class go to the base equals, which compares through the descriptors.
      if (!(obj instanceof PDomainAuthSettings)) {
        return super.equals(obj);
      }
      PDomainAuthSettings other = (PDomainAuthSettings) obj;

      // A presence mismatch is enough to differ: a domain name explicitly set to "" is not equal
      // to an unset one.
      if (hasDomainName() != other.hasDomainName()) return false;
      if (hasDomainName()) {
        if (!getDomainName()
            .equals(other.getDomainName())) return false;
      }
      if (hasType() != other.hasType()) return false;
      if (hasType()) {
        // Compared as raw numbers rather than through getType, so no fallback constant hides a
        // difference.
        if (type_ != other.type_) return false;
      }
      if (hasSamlSettings() != other.hasSamlSettings()) return false;
      if (hasSamlSettings()) {
        // Nested messages compare by value, including their own unknown fields.
        if (!getSamlSettings()
            .equals(other.getSamlSettings())) return false;
      }
      if (hasLdapSettings() != other.hasLdapSettings()) return false;
      if (hasLdapSettings()) {
        if (!getLdapSettings()
            .equals(other.getLdapSettings())) return false;
      }
      if (hasDomainInitializer() != other.hasDomainInitializer()) return false;
      if (hasDomainInitializer()) {
        if (!getDomainInitializer()
            .equals(other.getDomainInitializer())) return false;
      }
      if (hasAutoLoginRedirect() != other.hasAutoLoginRedirect()) return false;
      if (hasAutoLoginRedirect()) {
        if (getAutoLoginRedirect()
            != other.getAutoLoginRedirect()) return false;
      }
      if (hasRequestSignAlgorithm() != other.hasRequestSignAlgorithm()) return false;
      if (hasRequestSignAlgorithm()) {
        if (!getRequestSignAlgorithm()
            .equals(other.getRequestSignAlgorithm())) return false;
      }
      if (hasGroupEnvRoleSeparator() != other.hasGroupEnvRoleSeparator()) return false;
      if (hasGroupEnvRoleSeparator()) {
        if (!getGroupEnvRoleSeparator()
            .equals(other.getGroupEnvRoleSeparator())) return false;
      }
      if (hasGroupAllowNonStrictDef() != other.hasGroupAllowNonStrictDef()) return false;
      if (hasGroupAllowNonStrictDef()) {
        if (getGroupAllowNonStrictDef()
            != other.getGroupAllowNonStrictDef()) return false;
      }
      if (hasGroupAttributeName() != other.hasGroupAttributeName()) return false;
      if (hasGroupAttributeName()) {
        if (!getGroupAttributeName()
            .equals(other.getGroupAttributeName())) return false;
      }
      if (hasDefaultRole() != other.hasDefaultRole()) return false;
      if (hasDefaultRole()) {
        if (defaultRole_ != other.defaultRole_) return false;
      }
      if (hasDomainDisabled() != other.hasDomainDisabled()) return false;
      if (hasDomainDisabled()) {
        if (getDomainDisabled()
            != other.getDomainDisabled()) return false;
      }
      // Two messages equal in every known field still differ if their unrecognised data differs.
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Memoized in memoizedHashCode, where 0 means not computed; a hash that happens to equal 0 is
     * therefore recomputed on each call.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Seeded from the descriptor so that messages of different types with the same fields tend
      // to hash apart.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      // Each present field mixes in its field number times 37, then its value hash times 53;
      // absent fields add nothing, which keeps the hash consistent with equals.
      if (hasDomainName()) {
        hash = (37 * hash) + DOMAIN_NAME_FIELD_NUMBER;
        hash = (53 * hash) + getDomainName().hashCode();
      }
      if (hasType()) {
        hash = (37 * hash) + TYPE_FIELD_NUMBER;
        // The raw enum number is mixed in directly, matching the raw-number comparison in equals.
        hash = (53 * hash) + type_;
      }
      if (hasSamlSettings()) {
        hash = (37 * hash) + SAML_SETTINGS_FIELD_NUMBER;
        hash = (53 * hash) + getSamlSettings().hashCode();
      }
      if (hasLdapSettings()) {
        hash = (37 * hash) + LDAP_SETTINGS_FIELD_NUMBER;
        hash = (53 * hash) + getLdapSettings().hashCode();
      }
      if (hasDomainInitializer()) {
        hash = (37 * hash) + DOMAIN_INITIALIZER_FIELD_NUMBER;
        hash = (53 * hash) + getDomainInitializer().hashCode();
      }
      if (hasAutoLoginRedirect()) {
        hash = (37 * hash) + AUTO_LOGIN_REDIRECT_FIELD_NUMBER;
        // Internal.hashBoolean maps true and false to two fixed integers.
        hash = (53 * hash) + Internal.hashBoolean(
            getAutoLoginRedirect());
      }
      if (hasRequestSignAlgorithm()) {
        hash = (37 * hash) + REQUEST_SIGN_ALGORITHM_FIELD_NUMBER;
        hash = (53 * hash) + getRequestSignAlgorithm().hashCode();
      }
      if (hasGroupEnvRoleSeparator()) {
        hash = (37 * hash) + GROUP_ENV_ROLE_SEPARATOR_FIELD_NUMBER;
        hash = (53 * hash) + getGroupEnvRoleSeparator().hashCode();
      }
      if (hasGroupAllowNonStrictDef()) {
        hash = (37 * hash) + GROUP_ALLOW_NON_STRICT_DEF_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getGroupAllowNonStrictDef());
      }
      if (hasGroupAttributeName()) {
        hash = (37 * hash) + GROUP_ATTRIBUTENAME_FIELD_NUMBER;
        hash = (53 * hash) + getGroupAttributeName().hashCode();
      }
      if (hasDefaultRole()) {
        hash = (37 * hash) + DEFAULT_ROLE_FIELD_NUMBER;
        hash = (53 * hash) + defaultRole_;
      }
      if (hasDomainDisabled()) {
        hash = (37 * hash) + DOMAIN_DISABLED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
            getDomainDisabled());
      }
      // Unknown fields are mixed in last with multiplier 29, because equals compares them too.
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload goes through PARSER, which also checks initialization; malformed
     * bytes raise InvalidProtocolBufferException.
     */
    public static PDomainAuthSettings parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PDomainAuthSettings parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PDomainAuthSettings parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PDomainAuthSettings parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PDomainAuthSettings parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PDomainAuthSettings parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * The stream variants use parseWithIOException so that a plain I/O failure surfaces as the
     * original IOException rather than a wrapped parse error.
     */
    public static PDomainAuthSettings parseFrom(java.io.InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PDomainAuthSettings parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can share
     * one stream.
     */
    public static PDomainAuthSettings parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PDomainAuthSettings parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * For callers that already hold a CodedInputStream, for example while reading a larger
     * message.
     */
    public static PDomainAuthSettings parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PDomainAuthSettings parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Builder creation goes through the default instance, so a new builder starts with every field
     * unset.
     */
    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies only the fields set in the prototype; its unknown fields are merged too.
     */
    public static Builder newBuilder(PDomainAuthSettings prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance takes the shortcut to a bare Builder, skipping a merge that would copy
     * nothing.
     */
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used when this message sits inside another builder; the parent link lets edits here mark the
     * parent as changed.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart with its own presence mask in the same bit layout; each message field is
     * held either as a plain value or through a nested field builder, never both at once.
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        PDomainAuthSettingsOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return DomainAuthProto.internal_static_domainauth_PDomainAuthSettings_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return DomainAuthProto.internal_static_domainauth_PDomainAuthSettings_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PDomainAuthSettings.class, Builder.class);
      }

      /**
       * Builders are made only through newBuilder, toBuilder or the parent-aware factory above.
       */
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * alwaysUseFieldBuilders is a runtime flag; when it is set, both nested field builders are
       * created at once instead of on first use.
       */
      private void maybeForceBuilderInitialization() {
        if (PDomainAuthSettings.alwaysUseFieldBuilders) {
          getSamlSettingsFieldBuilder();
          getLdapSettingsFieldBuilder();
        }
      }
      /**
       * Returns every field to the no-arg constructor's defaults and clears all twelve presence
       * bits.
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        domainName_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        type_ = 1;
        bitField0_ = (bitField0_ & ~0x00000002);
        // An existing nested builder is cleared in place instead of being dropped, so any parent
        // link it holds stays valid.
        if (samlSettingsBuilder_ == null) {
          samlSettings_ = null;
        } else {
          samlSettingsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        if (ldapSettingsBuilder_ == null) {
          ldapSettings_ = null;
        } else {
          ldapSettingsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000008);
        domainInitializer_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        autoLoginRedirect_ = false;
        bitField0_ = (bitField0_ & ~0x00000020);
        requestSignAlgorithm_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        groupEnvRoleSeparator_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        groupAllowNonStrictDef_ = false;
        bitField0_ = (bitField0_ & ~0x00000100);
        groupAttributeName_ = "";
        bitField0_ = (bitField0_ & ~0x00000200);
        defaultRole_ = 1;
        bitField0_ = (bitField0_ & ~0x00000400);
        domainDisabled_ = false;
        bitField0_ = (bitField0_ & ~0x00000800);
        return this;
      }

      @java.lang.Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return DomainAuthProto.internal_static_domainauth_PDomainAuthSettings_descriptor;
      }

      @java.lang.Override
      public PDomainAuthSettings getDefaultInstanceForType() {
        return PDomainAuthSettings.getDefaultInstance();
      }

      /**
       * Because isInitialized always returns true for this type, the exception branch is never
       * taken.
       */
      @java.lang.Override
      public PDomainAuthSettings build() {
        PDomainAuthSettings result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies builder fields into a new message and rebuilds the presence mask bit by bit from
       * the builder's mask.
       */
      @java.lang.Override
      public PDomainAuthSettings buildPartial() {
        PDomainAuthSettings result = new PDomainAuthSettings(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          to_bitField0_ |= 0x00000001;
        }
        // String fields are copied whether or not their bit is set; an unset one still holds the
        // "" default, so the result is the same.
        result.domainName_ = domainName_;
        if (((from_bitField0_ & 0x00000002) != 0)) {
          to_bitField0_ |= 0x00000002;
        }
        result.type_ = type_;
        if (((from_bitField0_ & 0x00000004) != 0)) {
          // Message fields are copied only when present; a nested builder is built at this point,
          // so later edits to it do not alter this result.
          if (samlSettingsBuilder_ == null) {
            result.samlSettings_ = samlSettings_;
          } else {
            result.samlSettings_ = samlSettingsBuilder_.build();
          }
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          if (ldapSettingsBuilder_ == null) {
            result.ldapSettings_ = ldapSettings_;
          } else {
            result.ldapSettings_ = ldapSettingsBuilder_.build();
          }
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          to_bitField0_ |= 0x00000010;
        }
        result.domainInitializer_ = domainInitializer_;
        if (((from_bitField0_ & 0x00000020) != 0)) {
          // Booleans are copied only when set; otherwise the new message keeps the false from its
          // constructor, which is the same value.
          result.autoLoginRedirect_ = autoLoginRedirect_;
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          to_bitField0_ |= 0x00000040;
        }
        result.requestSignAlgorithm_ = requestSignAlgorithm_;
        if (((from_bitField0_ & 0x00000080) != 0)) {
          to_bitField0_ |= 0x00000080;
        }
        result.groupEnvRoleSeparator_ = groupEnvRoleSeparator_;
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.groupAllowNonStrictDef_ = groupAllowNonStrictDef_;
          to_bitField0_ |= 0x00000100;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          to_bitField0_ |= 0x00000200;
        }
        result.groupAttributeName_ = groupAttributeName_;
        if (((from_bitField0_ & 0x00000400) != 0)) {
          to_bitField0_ |= 0x00000400;
        }
        // Copied unconditionally; an unset role is still 1, the default.
        result.defaultRole_ = defaultRole_;
        if (((from_bitField0_ & 0x00000800) != 0)) {
          result.domainDisabled_ = domainDisabled_;
          to_bitField0_ |= 0x00000800;
        }
        // The mask is assigned last, after every field value is in place.
        result.bitField0_ = to_bitField0_;
        // Marks the builder clean, so that later edits notify a parent builder again.
        onBuilt();
        return result;
      }

      /**
       * These overrides only narrow the return type to this Builder, so that chained calls keep
       * their type.
       */
      @java.lang.Override
      public Builder clone() {
        return super.clone();
      }
      @java.lang.Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }

      /**
       * A message of this exact type takes the typed fast path; any other message is merged field
       * by field through the descriptors.
       */
      @java.lang.Override
      public Builder mergeFrom(Message other) {
        if (other instanceof PDomainAuthSettings) {
          return mergeFrom((PDomainAuthSettings)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Only fields set in other overwrite this builder; unset ones are left alone. If this holds
       * domain name "a" and type LDAP and other sets only domain name "b", the result is "b" with
       * LDAP.
       */
      public Builder mergeFrom(PDomainAuthSettings other) {
        // The identity check skips a merge with the shared empty instance, which would change
        // nothing.
        if (other == PDomainAuthSettings.getDefaultInstance()) return this;
        if (other.hasDomainName()) {
          bitField0_ |= 0x00000001;
          // Copies the stored object, String or ByteString, directly, avoiding a decode.
          domainName_ = other.domainName_;
          onChanged();
        }
        if (other.hasType()) {
          // getType maps back to the same number, because other's type bit is set only for
          // recognised numbers.
          setType(other.getType());
        }
        if (other.hasSamlSettings()) {
          // Nested messages merge recursively rather than replace; see mergeSamlSettings.
          mergeSamlSettings(other.getSamlSettings());
        }
        if (other.hasLdapSettings()) {
          mergeLdapSettings(other.getLdapSettings());
        }
        if (other.hasDomainInitializer()) {
          bitField0_ |= 0x00000010;
          domainInitializer_ = other.domainInitializer_;
          onChanged();
        }
        if (other.hasAutoLoginRedirect()) {
          setAutoLoginRedirect(other.getAutoLoginRedirect());
        }
        if (other.hasRequestSignAlgorithm()) {
          bitField0_ |= 0x00000040;
          requestSignAlgorithm_ = other.requestSignAlgorithm_;
          onChanged();
        }
        if (other.hasGroupEnvRoleSeparator()) {
          bitField0_ |= 0x00000080;
          groupEnvRoleSeparator_ = other.groupEnvRoleSeparator_;
          onChanged();
        }
        if (other.hasGroupAllowNonStrictDef()) {
          setGroupAllowNonStrictDef(other.getGroupAllowNonStrictDef());
        }
        if (other.hasGroupAttributeName()) {
          bitField0_ |= 0x00000200;
          groupAttributeName_ = other.groupAttributeName_;
          onChanged();
        }
        if (other.hasDefaultRole()) {
          setDefaultRole(other.getDefaultRole());
        }
        if (other.hasDomainDisabled()) {
          setDomainDisabled(other.getDomainDisabled());
        }
        // Unrecognised data from other is merged in too, and the final onChanged notifies any
        // parent once more.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      /**
       * With no required fields, a builder is always ready to build.
       */
      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses into a temporary message, then merges it into this builder.
       */
      @java.lang.Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        PDomainAuthSettings parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On failure, the fields read before the error are recovered from the exception, and the
          // finally block merges them before it propagates.
          parsedMessage = (PDomainAuthSettings) e.getUnfinishedMessage();
          // When the parse failure wraps an IOException, that original IOException is thrown
          // instead.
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
       * Starts as "" and can hold a String or a ByteString, depending on which setter was last
       * used.
       */
      private Object domainName_ = "";
      public boolean hasDomainName() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * Same lazy decode as on the message; it caches the String only for valid UTF-8 bytes.
       */
      public String getDomainName() {
        Object ref = domainName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            domainName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Encodes a stored String and caches the bytes in its place.
       */
      public ByteString
          getDomainNameBytes() {
        Object ref = domainName_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          domainName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Rejects null, sets presence bit 0x1 and notifies any parent builder through onChanged.
       */
      public Builder setDomainName(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        domainName_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" from the default instance and clears the bit, so hasDomainName becomes false.
       */
      public Builder clearDomainName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        domainName_ = getDefaultInstance().getDomainName();
        onChanged();
        return this;
      }
      /**
       * No UTF-8 check is made here; an invalid sequence is kept as bytes, and getDomainName later
       * decodes it with replacement characters.
       */
      public Builder setDomainNameBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        domainName_ = value;
        onChanged();
        return this;
      }

      /**
       * Starts at 1, the number for SAML.
       */
      private int type_ = 1;
      public boolean hasType() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * Falls back to SAML for a number with no constant.
       */
      public DomainAuthType getType() {
        @SuppressWarnings("deprecation")
        DomainAuthType result = DomainAuthType.valueOf(type_);
        return result == null ? DomainAuthType.SAML : result;
      }
      /**
       * Stores the constant's wire number, so setType(LDAP) leaves type_ at 3.
       */
      public Builder setType(DomainAuthType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        type_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * Resets to number 1 and clears bit 0x2.
       */
      public Builder clearType() {
        bitField0_ = (bitField0_ & ~0x00000002);
        type_ = 1;
        onChanged();
        return this;
      }

      /**
       * Plain value used until a nested field builder is requested; after that it is set to null
       * and all access goes through samlSettingsBuilder_.
       */
      private PSamlSettings samlSettings_;
      private SingleFieldBuilderV3<
          PSamlSettings, PSamlSettings.Builder, PSamlSettingsOrBuilder> samlSettingsBuilder_;
      public boolean hasSamlSettings() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * Reads whichever holder is active; with the nested builder active, it builds the current
       * state.
       */
      public PSamlSettings getSamlSettings() {
        if (samlSettingsBuilder_ == null) {
          return samlSettings_ == null ? PSamlSettings.getDefaultInstance() : samlSettings_;
        } else {
          return samlSettingsBuilder_.getMessage();
        }
      }
      /**
       * The null check covers only the plain-value path; with a nested builder, the value is
       * handed to it.
       */
      public Builder setSamlSettings(PSamlSettings value) {
        if (samlSettingsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          samlSettings_ = value;
          onChanged();
        } else {
          samlSettingsBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * The given builder is built at once, so later edits to it do not reach this builder.
       */
      public Builder setSamlSettings(
          PSamlSettings.Builder builderForValue) {
        if (samlSettingsBuilder_ == null) {
          samlSettings_ = builderForValue.build();
          onChanged();
        } else {
          samlSettingsBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * Merges into an existing non-default value; otherwise it simply adopts value. If
       * idpMetadata is already "a" and value leaves it unset, "a" is kept.
       */
      public Builder mergeSamlSettings(PSamlSettings value) {
        if (samlSettingsBuilder_ == null) {
          if (((bitField0_ & 0x00000004) != 0) &&
              samlSettings_ != null &&
              samlSettings_ != PSamlSettings.getDefaultInstance()) {
            samlSettings_ =
              PSamlSettings.newBuilder(samlSettings_).mergeFrom(value).buildPartial();
          } else {
            samlSettings_ = value;
          }
          onChanged();
        } else {
          samlSettingsBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000004;
        return this;
      }
      /**
       * Drops the value or clears the nested builder in place, then clears bit 0x4.
       */
      public Builder clearSamlSettings() {
        if (samlSettingsBuilder_ == null) {
          samlSettings_ = null;
          onChanged();
        } else {
          samlSettingsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }
      /**
       * Sets the presence bit immediately, so even with no edits the field is written as an empty
       * message: tag 26 plus length 0, 2 bytes.
       */
      public PSamlSettings.Builder getSamlSettingsBuilder() {
        bitField0_ |= 0x00000004;
        onChanged();
        return getSamlSettingsFieldBuilder().getBuilder();
      }
      /**
       * Returns the live nested builder when one exists, so reads reflect edits that are still in
       * progress.
       */
      public PSamlSettingsOrBuilder getSamlSettingsOrBuilder() {
        if (samlSettingsBuilder_ != null) {
          return samlSettingsBuilder_.getMessageOrBuilder();
        } else {
          return samlSettings_ == null ?
              PSamlSettings.getDefaultInstance() : samlSettings_;
        }
      }
      /**
       * Creates the nested builder on first use, seeded with the current value and linked to this
       * builder as its parent.
       */
      private SingleFieldBuilderV3<
          PSamlSettings, PSamlSettings.Builder, PSamlSettingsOrBuilder>
          getSamlSettingsFieldBuilder() {
        if (samlSettingsBuilder_ == null) {
          samlSettingsBuilder_ = new SingleFieldBuilderV3<
              PSamlSettings, PSamlSettings.Builder, PSamlSettingsOrBuilder>(
                  getSamlSettings(),
                  getParentForChildren(),
                  isClean());
          // The plain field is cleared so the two holders never disagree; from here on, only the
          // nested builder holds the value.
          samlSettings_ = null;
        }
        return samlSettingsBuilder_;
      }

      /**
       * Plain holder for the LDAP settings, used the same way as the SAML pair above; presence bit
       * 0x08.
       */
      private PLdapSettings ldapSettings_;
      private SingleFieldBuilderV3<
          PLdapSettings, PLdapSettings.Builder, PLdapSettingsOrBuilder> ldapSettingsBuilder_;
      public boolean hasLdapSettings() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * Returns the default instance when unset, or the nested builder's current message once that
       * builder exists.
       */
      public PLdapSettings getLdapSettings() {
        if (ldapSettingsBuilder_ == null) {
          return ldapSettings_ == null ? PLdapSettings.getDefaultInstance() : ldapSettings_;
        } else {
          return ldapSettingsBuilder_.getMessage();
        }
      }
      /**
       * Throws on null only on the plain-value path, as setSamlSettings does.
       */
      public Builder setLdapSettings(PLdapSettings value) {
        if (ldapSettingsBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ldapSettings_ = value;
          onChanged();
        } else {
          ldapSettingsBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * Builds the supplied builder now; edits made to it afterwards have no effect here.
       */
      public Builder setLdapSettings(
          PLdapSettings.Builder builderForValue) {
        if (ldapSettingsBuilder_ == null) {
          ldapSettings_ = builderForValue.build();
          onChanged();
        } else {
          ldapSettingsBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * Field-wise merge when a non-default value is already present; otherwise the given value is
       * adopted.
       */
      public Builder mergeLdapSettings(PLdapSettings value) {
        if (ldapSettingsBuilder_ == null) {
          if (((bitField0_ & 0x00000008) != 0) &&
              ldapSettings_ != null &&
              ldapSettings_ != PLdapSettings.getDefaultInstance()) {
            ldapSettings_ =
              PLdapSettings.newBuilder(ldapSettings_).mergeFrom(value).buildPartial();
          } else {
            ldapSettings_ = value;
          }
          onChanged();
        } else {
          ldapSettingsBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000008;
        return this;
      }
      /**
       * Clears bit 0x08 after dropping or resetting the value.
       */
      public Builder clearLdapSettings() {
        if (ldapSettingsBuilder_ == null) {
          ldapSettings_ = null;
          onChanged();
        } else {
          ldapSettingsBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000008);
        return this;
      }
      /**
       * Marks LDAP settings present even if the caller never edits the returned builder.
       */
      public PLdapSettings.Builder getLdapSettingsBuilder() {
        bitField0_ |= 0x00000008;
        onChanged();
        return getLdapSettingsFieldBuilder().getBuilder();
      }
      public PLdapSettingsOrBuilder getLdapSettingsOrBuilder() {
        if (ldapSettingsBuilder_ != null) {
          return ldapSettingsBuilder_.getMessageOrBuilder();
        } else {
          return ldapSettings_ == null ?
              PLdapSettings.getDefaultInstance() : ldapSettings_;
        }
      }
      /**
       * Moves the current value into a new nested builder on first call and clears the plain
       * field.
       */
      private SingleFieldBuilderV3<
          PLdapSettings, PLdapSettings.Builder, PLdapSettingsOrBuilder>
          getLdapSettingsFieldBuilder() {
        if (ldapSettingsBuilder_ == null) {
          ldapSettingsBuilder_ = new SingleFieldBuilderV3<
              PLdapSettings, PLdapSettings.Builder, PLdapSettingsOrBuilder>(
                  getLdapSettings(),
                  getParentForChildren(),
                  isClean());
          ldapSettings_ = null;
        }
        return ldapSettingsBuilder_;
      }

      /**
       * Defaults to ""; presence bit 0x10.
       */
      private Object domainInitializer_ = "";
      public boolean hasDomainInitializer() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * Decodes on demand and caches only valid UTF-8.
       */
      public String getDomainInitializer() {
        Object ref = domainInitializer_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            domainInitializer_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Caches the encoded bytes in place of the String.
       */
      public ByteString
          getDomainInitializerBytes() {
        Object ref = domainInitializer_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          domainInitializer_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected; an empty string is accepted and counts as present.
       */
      public Builder setDomainInitializer(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        domainInitializer_ = value;
        onChanged();
        return this;
      }
      /**
       * Resets to "" and clears bit 0x10.
       */
      public Builder clearDomainInitializer() {
        bitField0_ = (bitField0_ & ~0x00000010);
        domainInitializer_ = getDefaultInstance().getDomainInitializer();
        onChanged();
        return this;
      }
      /**
       * Raw bytes are stored without validation and decoded later by the getter.
       */
      public Builder setDomainInitializerBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        domainInitializer_ = value;
        onChanged();
        return this;
      }

      /**
       * Defaults to false; bit 0x20 records whether a value was given.
       */
      private boolean autoLoginRedirect_ ;
      public boolean hasAutoLoginRedirect() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      public boolean getAutoLoginRedirect() {
        return autoLoginRedirect_;
      }
      /**
       * Setting false still marks the field present, so it is serialized.
       */
      public Builder setAutoLoginRedirect(boolean value) {
        bitField0_ |= 0x00000020;
        autoLoginRedirect_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x20 and restores false.
       */
      public Builder clearAutoLoginRedirect() {
        bitField0_ = (bitField0_ & ~0x00000020);
        autoLoginRedirect_ = false;
        onChanged();
        return this;
      }

      /**
       * Defaults to ""; presence bit 0x40.
       */
      private Object requestSignAlgorithm_ = "";
      public boolean hasRequestSignAlgorithm() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      /**
       * Same lazy decode rule as the other builder string getters.
       */
      public String getRequestSignAlgorithm() {
        Object ref = requestSignAlgorithm_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            requestSignAlgorithm_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Encodes once and keeps the bytes.
       */
      public ByteString
          getRequestSignAlgorithmBytes() {
        Object ref = requestSignAlgorithm_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          requestSignAlgorithm_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Null is rejected; the bit is set and any parent is notified.
       */
      public Builder setRequestSignAlgorithm(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000040;
        requestSignAlgorithm_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" from the default instance and clears bit 0x40.
       */
      public Builder clearRequestSignAlgorithm() {
        bitField0_ = (bitField0_ & ~0x00000040);
        requestSignAlgorithm_ = getDefaultInstance().getRequestSignAlgorithm();
        onChanged();
        return this;
      }
      /**
       * Stores bytes unvalidated; they are decoded later.
       */
      public Builder setRequestSignAlgorithmBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000040;
        requestSignAlgorithm_ = value;
        onChanged();
        return this;
      }

      /**
       * Defaults to ""; presence bit 0x80.
       */
      private Object groupEnvRoleSeparator_ = "";
      public boolean hasGroupEnvRoleSeparator() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      /**
       * Decodes bytes on demand; caches only valid UTF-8.
       */
      public String getGroupEnvRoleSeparator() {
        Object ref = groupEnvRoleSeparator_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            groupEnvRoleSeparator_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Caches the encoded form.
       */
      public ByteString
          getGroupEnvRoleSeparatorBytes() {
        Object ref = groupEnvRoleSeparator_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          groupEnvRoleSeparator_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Rejects null and marks the separator present.
       */
      public Builder setGroupEnvRoleSeparator(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000080;
        groupEnvRoleSeparator_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x80 and restores "".
       */
      public Builder clearGroupEnvRoleSeparator() {
        bitField0_ = (bitField0_ & ~0x00000080);
        groupEnvRoleSeparator_ = getDefaultInstance().getGroupEnvRoleSeparator();
        onChanged();
        return this;
      }
      /**
       * Accepts raw bytes without a UTF-8 check.
       */
      public Builder setGroupEnvRoleSeparatorBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000080;
        groupEnvRoleSeparator_ = value;
        onChanged();
        return this;
      }

      /**
       * Defaults to false; presence bit 0x100.
       */
      private boolean groupAllowNonStrictDef_ ;
      public boolean hasGroupAllowNonStrictDef() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      public boolean getGroupAllowNonStrictDef() {
        return groupAllowNonStrictDef_;
      }
      /**
       * Marks the flag present whatever the value.
       */
      public Builder setGroupAllowNonStrictDef(boolean value) {
        bitField0_ |= 0x00000100;
        groupAllowNonStrictDef_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x100 and resets to false.
       */
      public Builder clearGroupAllowNonStrictDef() {
        bitField0_ = (bitField0_ & ~0x00000100);
        groupAllowNonStrictDef_ = false;
        onChanged();
        return this;
      }

      /**
       * Defaults to ""; presence bit 0x200.
       */
      private Object groupAttributeName_ = "";
      public boolean hasGroupAttributeName() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      /**
       * Lazy decode; cached only when the bytes are valid UTF-8.
       */
      public String getGroupAttributeName() {
        Object ref = groupAttributeName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            groupAttributeName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Encodes and caches.
       */
      public ByteString
          getGroupAttributeNameBytes() {
        Object ref = groupAttributeName_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          groupAttributeName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Rejects null; an empty string counts as present.
       */
      public Builder setGroupAttributeName(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000200;
        groupAttributeName_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x200 and restores "".
       */
      public Builder clearGroupAttributeName() {
        bitField0_ = (bitField0_ & ~0x00000200);
        groupAttributeName_ = getDefaultInstance().getGroupAttributeName();
        onChanged();
        return this;
      }
      /**
       * Raw bytes are stored unvalidated.
       */
      public Builder setGroupAttributeNameBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000200;
        groupAttributeName_ = value;
        onChanged();
        return this;
      }

      /**
       * Starts at 1, the number for NO_ACCESS.
       */
      private int defaultRole_ = 1;
      public boolean hasDefaultRole() {
        return ((bitField0_ & 0x00000400) != 0);
      }
      /**
       * Same NO_ACCESS fallback as on the message.
       */
      public PDomainUserRoles getDefaultRole() {
        @SuppressWarnings("deprecation")
        PDomainUserRoles result = PDomainUserRoles.valueOf(defaultRole_);
        return result == null ? PDomainUserRoles.NO_ACCESS : result;
      }
      /**
       * Stores the wire number, so ADMIN leaves defaultRole_ at 4.
       */
      public Builder setDefaultRole(PDomainUserRoles value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000400;
        defaultRole_ = value.getNumber();
        onChanged();
        return this;
      }
      /**
       * Resets to 1 and clears bit 0x400.
       */
      public Builder clearDefaultRole() {
        bitField0_ = (bitField0_ & ~0x00000400);
        defaultRole_ = 1;
        onChanged();
        return this;
      }

      /**
       * Defaults to false; presence bit 0x800.
       */
      private boolean domainDisabled_ ;
      public boolean hasDomainDisabled() {
        return ((bitField0_ & 0x00000800) != 0);
      }
      public boolean getDomainDisabled() {
        return domainDisabled_;
      }
      /**
       * Marks the flag present even when the value is false.
       */
      public Builder setDomainDisabled(boolean value) {
        bitField0_ |= 0x00000800;
        domainDisabled_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears bit 0x800 and resets to false.
       */
      public Builder clearDomainDisabled() {
        bitField0_ = (bitField0_ & ~0x00000800);
        domainDisabled_ = false;
        onChanged();
        return this;
      }
      /**
       * Final overrides that only narrow the return type for chaining.
       */
      @java.lang.Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


    }

    /**
     * Shared empty instance with every field unset; builders and getters compare against it by
     * identity.
     */
    private static final PDomainAuthSettings DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new PDomainAuthSettings();
    }

    public static PDomainAuthSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Its parsePartialFrom runs the parsing constructor, and the inherited parseFrom methods add
     * the initialization check. parser() below is the accessor callers are meant to use.
     */
    @Deprecated public static final Parser<PDomainAuthSettings>
        PARSER = new AbstractParser<PDomainAuthSettings>() {
      @java.lang.Override
      public PDomainAuthSettings parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new PDomainAuthSettings(input, extensionRegistry);
      }
    };

    /**
     * Same object as the deprecated PARSER field.
     */
    public static Parser<PDomainAuthSettings> parser() {
      return PARSER;
    }

    @java.lang.Override
    public Parser<PDomainAuthSettings> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public PDomainAuthSettings getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view of the SAML sub-record, shared by the message and its Builder.
   */
  public interface PSamlSettingsOrBuilder extends MessageOrBuilder {
    boolean hasIdpMetadata();

    String getIdpMetadata();

    ByteString getIdpMetadataBytes();
  }
  /**
   * Immutable sub-record with a single optional text field, number 1, tracked by presence bit 0x1.
   */
  public static final class PSamlSettings extends
      GeneratedMessageV3 implements
      PSamlSettingsOrBuilder {
    private static final long serialVersionUID = 0L;

    private PSamlSettings(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * Starts with "" for the metadata; this state is the default instance and the starting point
     * of parsing.
     */
    private PSamlSettings() {
      idpMetadata_ = "";
    }

    /**
     * Blank-instance factory used by the runtime.
     */
    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new PSamlSettings();
    }

    @java.lang.Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads tags until end of input or an end-group tag; only tag 10 (field 1, length-delimited)
     * is recognised, and anything else goes to the unknown fields.
     */
    private PSamlSettings(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
      // A null registry is rejected before reading.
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
            case 0:
              done = true;
              break;
            case 10: {
              // The metadata is kept as raw bytes; decoding is put off until getIdpMetadata.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              idpMetadata_ = bs;
              break;
            }
            // Unrecognised tags are stored so that they round-trip.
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
        // The partial message is attached so callers can keep what was read.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Always runs, so a partial message still has a non-null unknown-field set.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Second message type in the file's descriptor table.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return DomainAuthProto.internal_static_domainauth_PSamlSettings_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DomainAuthProto.internal_static_domainauth_PSamlSettings_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PSamlSettings.class, Builder.class);
    }

    private int bitField0_;
    public static final int IDP_METADATA_FIELD_NUMBER = 1;
    /**
     * String or ByteString; volatile so that cached conversions are visible across threads.
     */
    private volatile Object idpMetadata_;
    public boolean hasIdpMetadata() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * Decodes on first access and caches only valid UTF-8.
     */
    public String getIdpMetadata() {
      Object ref = idpMetadata_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          idpMetadata_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes and caches the bytes in place of the String.
     */
    public ByteString
        getIdpMetadataBytes() {
      Object ref = idpMetadata_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        idpMetadata_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * No required fields, so the first check records true permanently.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes field 1 only when present, then the unknown fields.
     */
    @java.lang.Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        GeneratedMessageV3.writeString(output, 1, idpMetadata_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * Memoized; metadata 200 bytes long costs 1 tag byte + 2 length bytes (200 needs a two-byte
     * varint) + 200 = 203.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += GeneratedMessageV3.computeStringSize(1, idpMetadata_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Equal when presence, decoded text and unknown fields all match.
     */
    @java.lang.Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof PSamlSettings)) {
        return super.equals(obj);
      }
      PSamlSettings other = (PSamlSettings) obj;

      if (hasIdpMetadata() != other.hasIdpMetadata()) return false;
      if (hasIdpMetadata()) {
        if (!getIdpMetadata()
            .equals(other.getIdpMetadata())) return false;
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Seeded from the descriptor; the field is mixed in only when present, then the unknown
     * fields.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasIdpMetadata()) {
        hash = (37 * hash) + IDP_METADATA_FIELD_NUMBER;
        hash = (53 * hash) + getIdpMetadata().hashCode();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every overload goes through PARSER.
     */
    public static PSamlSettings parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PSamlSettings parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PSamlSettings parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PSamlSettings parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PSamlSettings parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PSamlSettings parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PSamlSettings parseFrom(java.io.InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PSamlSettings parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a length-prefixed record, so several can follow one another in one stream.
     */
    public static PSamlSettings parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PSamlSettings parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PSamlSettings parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PSamlSettings parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from an empty builder.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies the prototype's set fields and unknown fields.
     */
    public static Builder newBuilder(PSamlSettings prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance skips a pointless merge.
     */
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Parent-aware builder for use inside PDomainAuthSettings.Builder's nested field builder.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart with a single presence bit.
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        PSamlSettingsOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return DomainAuthProto.internal_static_domainauth_PSamlSettings_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return DomainAuthProto.internal_static_domainauth_PSamlSettings_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PSamlSettings.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * The if has an empty body because this type has no message-typed fields that would need
       * nested builders.
       */
      private void maybeForceBuilderInitialization() {
        if (PSamlSettings.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Resets the metadata to "" and clears its bit.
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        idpMetadata_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
      }

      @java.lang.Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return DomainAuthProto.internal_static_domainauth_PSamlSettings_descriptor;
      }

      @java.lang.Override
      public PSamlSettings getDefaultInstanceForType() {
        return PSamlSettings.getDefaultInstance();
      }

      /**
       * Never throws here, because isInitialized always returns true.
       */
      @java.lang.Override
      public PSamlSettings build() {
        PSamlSettings result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * The metadata is copied whatever its bit; an unset value is "" in either case.
       */
      @java.lang.Override
      public PSamlSettings buildPartial() {
        PSamlSettings result = new PSamlSettings(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          to_bitField0_ |= 0x00000001;
        }
        result.idpMetadata_ = idpMetadata_;
        // The rebuilt mask carries the single presence bit across.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @java.lang.Override
      public Builder clone() {
        return super.clone();
      }
      @java.lang.Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }

      /**
       * The same type takes the typed path; other messages merge through descriptors.
       */
      @java.lang.Override
      public Builder mergeFrom(Message other) {
        if (other instanceof PSamlSettings) {
          return mergeFrom((PSamlSettings)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Overwrites the metadata only when other has it set.
       */
      public Builder mergeFrom(PSamlSettings other) {
        if (other == PSamlSettings.getDefaultInstance()) return this;
        if (other.hasIdpMetadata()) {
          bitField0_ |= 0x00000001;
          // Copies the stored object directly, without decoding.
          idpMetadata_ = other.idpMetadata_;
          onChanged();
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * A partial parse is still merged before the exception leaves, as in the outer Builder.
       */
      @java.lang.Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        PSamlSettings parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PSamlSettings) e.getUnfinishedMessage();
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
       * Defaults to ""; holds a String or a ByteString.
       */
      private Object idpMetadata_ = "";
      public boolean hasIdpMetadata() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * Decodes lazily; caches only valid UTF-8.
       */
      public String getIdpMetadata() {
        Object ref = idpMetadata_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            idpMetadata_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Encodes once and caches the bytes.
       */
      public ByteString
          getIdpMetadataBytes() {
        Object ref = idpMetadata_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          idpMetadata_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Rejects null and marks the metadata present.
       */
      public Builder setIdpMetadata(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        idpMetadata_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" and clears the bit.
       */
      public Builder clearIdpMetadata() {
        bitField0_ = (bitField0_ & ~0x00000001);
        idpMetadata_ = getDefaultInstance().getIdpMetadata();
        onChanged();
        return this;
      }
      /**
       * Stores bytes without a UTF-8 check.
       */
      public Builder setIdpMetadataBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        idpMetadata_ = value;
        onChanged();
        return this;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


    }

    /**
     * Shared empty instance, compared by identity in mergeFrom and toBuilder.
     */
    private static final PSamlSettings DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new PSamlSettings();
    }

    public static PSamlSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses through the private constructor.
     */
    @Deprecated public static final Parser<PSamlSettings>
        PARSER = new AbstractParser<PSamlSettings>() {
      @java.lang.Override
      public PSamlSettings parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new PSamlSettings(input, extensionRegistry);
      }
    };

    public static Parser<PSamlSettings> parser() {
      return PARSER;
    }

    @java.lang.Override
    public Parser<PSamlSettings> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public PSamlSettings getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Read-only view of the LDAP sub-record, shared by the message and its Builder.
   */
  public interface PLdapSettingsOrBuilder extends MessageOrBuilder {
    boolean hasLdapUrl();

    String getLdapUrl();

    ByteString getLdapUrlBytes();

    boolean hasLdapBindUser();

    String getLdapBindUser();

    ByteString getLdapBindUserBytes();

    boolean hasLdapBindPassword();

    String getLdapBindPassword();

    ByteString getLdapBindPasswordBytes();
  }
  /**
   * Immutable sub-record with three optional text fields, numbers 1 to 3, tracked by presence bits
   * 0x1, 0x2 and 0x4.
   */
  public static final class PLdapSettings extends
      GeneratedMessageV3 implements
      PLdapSettingsOrBuilder {
    private static final long serialVersionUID = 0L;

    private PLdapSettings(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    /**
     * All three strings start as ""; this state is the default instance and the starting point of
     * parsing.
     */
    private PLdapSettings() {
      ldapUrl_ = "";
      ldapBindUser_ = "";
      ldapBindPassword_ = "";
    }

    @java.lang.Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new PLdapSettings();
    }

    @java.lang.Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Recognises tags 10, 18 and 26, for fields 1, 2 and 3, each length-delimited; any other tag
     * is kept as unknown data.
     */
    private PLdapSettings(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      this();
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
            case 0:
              done = true;
              break;
            case 10: {
              // 10 is (1 << 3) + 2; the URL bytes are stored undecoded.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              ldapUrl_ = bs;
              break;
            }
            case 18: {
              // 18 is (2 << 3) + 2; the bind user is stored as raw bytes.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000002;
              ldapBindUser_ = bs;
              break;
            }
            case 26: {
              // 26 is (3 << 3) + 2; the bind password is stored as raw bytes like the others.
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000004;
              ldapBindPassword_ = bs;
              break;
            }
            // Other tags go to the unknown fields; an end-group tag ends the loop.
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
        // Attaches the partial message to the exception.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(this);
      } finally {
        // Always runs, even on failure.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Third message type in the file's descriptor table.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return DomainAuthProto.internal_static_domainauth_PLdapSettings_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return DomainAuthProto.internal_static_domainauth_PLdapSettings_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PLdapSettings.class, Builder.class);
    }

    /**
     * Bits 0x1 URL, 0x2 bind user, 0x4 bind password.
     */
    private int bitField0_;
    public static final int LDAP_URL_FIELD_NUMBER = 1;
    private volatile Object ldapUrl_;
    public boolean hasLdapUrl() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * Lazy decode; caches only valid UTF-8.
     */
    public String getLdapUrl() {
      Object ref = ldapUrl_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          ldapUrl_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes and caches the bytes.
     */
    public ByteString
        getLdapUrlBytes() {
      Object ref = ldapUrl_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        ldapUrl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int LDAP_BIND_USER_FIELD_NUMBER = 2;
    private volatile Object ldapBindUser_;
    public boolean hasLdapBindUser() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * Same decode rule as getLdapUrl.
     */
    public String getLdapBindUser() {
      Object ref = ldapBindUser_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          ldapBindUser_ = s;
        }
        return s;
      }
    }
    /**
     * Caches the encoded bytes.
     */
    public ByteString
        getLdapBindUserBytes() {
      Object ref = ldapBindUser_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        ldapBindUser_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int LDAP_BIND_PASSWORD_FIELD_NUMBER = 3;
    private volatile Object ldapBindPassword_;
    public boolean hasLdapBindPassword() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * Decodes on demand, like the other two fields.
     */
    public String getLdapBindPassword() {
      Object ref = ldapBindPassword_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          ldapBindPassword_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes and caches.
     */
    public ByteString
        getLdapBindPasswordBytes() {
      Object ref = ldapBindPassword_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        ldapBindPassword_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * No required fields; the first check stores true.
     */
    private byte memoizedIsInitialized = -1;
    @java.lang.Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes fields 1, 2 and 3 in order, each only when present, then the unknown fields.
     */
    @java.lang.Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        GeneratedMessageV3.writeString(output, 1, ldapUrl_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        GeneratedMessageV3.writeString(output, 2, ldapBindUser_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        GeneratedMessageV3.writeString(output, 3, ldapBindPassword_);
      }
      unknownFields.writeTo(output);
    }

    /**
     * Memoized; a 20-byte URL alone costs 1 tag byte + 1 length byte + 20 = 22.
     */
    @java.lang.Override
    public int getSerializedSize() {
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += GeneratedMessageV3.computeStringSize(1, ldapUrl_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += GeneratedMessageV3.computeStringSize(2, ldapBindUser_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += GeneratedMessageV3.computeStringSize(3, ldapBindPassword_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    /**
     * Compares presence and then decoded text for all three fields, then the unknown fields.
     */
    @java.lang.Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      if (!(obj instanceof PLdapSettings)) {
        return super.equals(obj);
      }
      PLdapSettings other = (PLdapSettings) obj;

      if (hasLdapUrl() != other.hasLdapUrl()) return false;
      if (hasLdapUrl()) {
        if (!getLdapUrl()
            .equals(other.getLdapUrl())) return false;
      }
      if (hasLdapBindUser() != other.hasLdapBindUser()) return false;
      if (hasLdapBindUser()) {
        if (!getLdapBindUser()
            .equals(other.getLdapBindUser())) return false;
      }
      if (hasLdapBindPassword() != other.hasLdapBindPassword()) return false;
      if (hasLdapBindPassword()) {
        if (!getLdapBindPassword()
            .equals(other.getLdapBindPassword())) return false;
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    /**
     * Present fields each mix in their number and text hash; the unknown fields come last.
     */
    @java.lang.Override
    public int hashCode() {
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasLdapUrl()) {
        hash = (37 * hash) + LDAP_URL_FIELD_NUMBER;
        hash = (53 * hash) + getLdapUrl().hashCode();
      }
      if (hasLdapBindUser()) {
        hash = (37 * hash) + LDAP_BIND_USER_FIELD_NUMBER;
        hash = (53 * hash) + getLdapBindUser().hashCode();
      }
      if (hasLdapBindPassword()) {
        hash = (37 * hash) + LDAP_BIND_PASSWORD_FIELD_NUMBER;
        hash = (53 * hash) + getLdapBindPassword().hashCode();
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every overload goes through PARSER.
     */
    public static PLdapSettings parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PLdapSettings parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PLdapSettings parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PLdapSettings parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PLdapSettings parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PLdapSettings parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PLdapSettings parseFrom(java.io.InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PLdapSettings parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a length prefix, then the record.
     */
    public static PLdapSettings parseDelimitedFrom(java.io.InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static PLdapSettings parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static PLdapSettings parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static PLdapSettings parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @java.lang.Override
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Starts from an empty builder.
     */
    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies the prototype's set fields.
     */
    public static Builder newBuilder(PLdapSettings prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance skips the merge.
     */
    @java.lang.Override
    public Builder toBuilder() {
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * Used by PDomainAuthSettings.Builder's nested field builder so edits propagate upward.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable counterpart with the same three presence bits.
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        PLdapSettingsOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return DomainAuthProto.internal_static_domainauth_PLdapSettings_descriptor;
      }

      @java.lang.Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return DomainAuthProto.internal_static_domainauth_PLdapSettings_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PLdapSettings.class, Builder.class);
      }

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * The if has an empty body because there are no message-typed fields to pre-build.
       */
      private void maybeForceBuilderInitialization() {
        if (PLdapSettings.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Resets all three strings to "" and clears their bits.
       */
      @java.lang.Override
      public Builder clear() {
        super.clear();
        ldapUrl_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        ldapBindUser_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        ldapBindPassword_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      @java.lang.Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return DomainAuthProto.internal_static_domainauth_PLdapSettings_descriptor;
      }

      @java.lang.Override
      public PLdapSettings getDefaultInstanceForType() {
        return PLdapSettings.getDefaultInstance();
      }

      /**
       * isInitialized always returns true, so build never throws here.
       */
      @java.lang.Override
      public PLdapSettings build() {
        PLdapSettings result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * All three strings are copied whatever their bits; unset values are "" either way.
       */
      @java.lang.Override
      public PLdapSettings buildPartial() {
        PLdapSettings result = new PLdapSettings(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          to_bitField0_ |= 0x00000001;
        }
        result.ldapUrl_ = ldapUrl_;
        if (((from_bitField0_ & 0x00000002) != 0)) {
          to_bitField0_ |= 0x00000002;
        }
        result.ldapBindUser_ = ldapBindUser_;
        if (((from_bitField0_ & 0x00000004) != 0)) {
          to_bitField0_ |= 0x00000004;
        }
        result.ldapBindPassword_ = ldapBindPassword_;
        // The mask is assigned after the values are in place.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @java.lang.Override
      public Builder clone() {
        return super.clone();
      }
      @java.lang.Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @java.lang.Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @java.lang.Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @java.lang.Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @java.lang.Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }

      /**
       * The typed path for this exact class; a descriptor-driven merge otherwise.
       */
      @java.lang.Override
      public Builder mergeFrom(Message other) {
        if (other instanceof PLdapSettings) {
          return mergeFrom((PLdapSettings)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Each field set in other overwrites this one; unset fields are left as they are.
       */
      public Builder mergeFrom(PLdapSettings other) {
        if (other == PLdapSettings.getDefaultInstance()) return this;
        if (other.hasLdapUrl()) {
          bitField0_ |= 0x00000001;
          ldapUrl_ = other.ldapUrl_;
          onChanged();
        }
        if (other.hasLdapBindUser()) {
          bitField0_ |= 0x00000002;
          ldapBindUser_ = other.ldapBindUser_;
          onChanged();
        }
        if (other.hasLdapBindPassword()) {
          bitField0_ |= 0x00000004;
          ldapBindPassword_ = other.ldapBindPassword_;
          onChanged();
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @java.lang.Override
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Merges whatever was parsed before any failure, then rethrows.
       */
      @java.lang.Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        PLdapSettings parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PLdapSettings) e.getUnfinishedMessage();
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
       * Defaults to ""; presence bit 0x1.
       */
      private Object ldapUrl_ = "";
      public boolean hasLdapUrl() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * Lazy decode; caches only valid UTF-8.
       */
      public String getLdapUrl() {
        Object ref = ldapUrl_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            ldapUrl_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Encodes once and caches.
       */
      public ByteString
          getLdapUrlBytes() {
        Object ref = ldapUrl_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          ldapUrl_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Rejects null and marks the URL present.
       */
      public Builder setLdapUrl(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        ldapUrl_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" and clears bit 0x1.
       */
      public Builder clearLdapUrl() {
        bitField0_ = (bitField0_ & ~0x00000001);
        ldapUrl_ = getDefaultInstance().getLdapUrl();
        onChanged();
        return this;
      }
      /**
       * Stores bytes without a UTF-8 check.
       */
      public Builder setLdapUrlBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        ldapUrl_ = value;
        onChanged();
        return this;
      }

      /**
       * Defaults to ""; presence bit 0x2.
       */
      private Object ldapBindUser_ = "";
      public boolean hasLdapBindUser() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * Same decode-and-cache rule.
       */
      public String getLdapBindUser() {
        Object ref = ldapBindUser_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            ldapBindUser_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Caches the encoded bytes.
       */
      public ByteString
          getLdapBindUserBytes() {
        Object ref = ldapBindUser_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          ldapBindUser_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Rejects null and sets bit 0x2.
       */
      public Builder setLdapBindUser(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        ldapBindUser_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" and clears bit 0x2.
       */
      public Builder clearLdapBindUser() {
        bitField0_ = (bitField0_ & ~0x00000002);
        ldapBindUser_ = getDefaultInstance().getLdapBindUser();
        onChanged();
        return this;
      }
      /**
       * Raw bytes are accepted as given.
       */
      public Builder setLdapBindUserBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        ldapBindUser_ = value;
        onChanged();
        return this;
      }

      /**
       * Defaults to ""; presence bit 0x4.
       */
      private Object ldapBindPassword_ = "";
      public boolean hasLdapBindPassword() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * Decodes on demand; caches only valid UTF-8.
       */
      public String getLdapBindPassword() {
        Object ref = ldapBindPassword_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            ldapBindPassword_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * Encodes and caches.
       */
      public ByteString
          getLdapBindPasswordBytes() {
        Object ref = ldapBindPassword_;
        if (ref instanceof String) {
          ByteString b =
              ByteString.copyFromUtf8(
                  (String) ref);
          ldapBindPassword_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * Rejects null and sets bit 0x4.
       */
      public Builder setLdapBindPassword(
          String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        ldapBindPassword_ = value;
        onChanged();
        return this;
      }
      /**
       * Restores "" and clears bit 0x4.
       */
      public Builder clearLdapBindPassword() {
        bitField0_ = (bitField0_ & ~0x00000004);
        ldapBindPassword_ = getDefaultInstance().getLdapBindPassword();
        onChanged();
        return this;
      }
      /**
       * Raw bytes are stored without a check.
       */
      public Builder setLdapBindPasswordBytes(
          ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        ldapBindPassword_ = value;
        onChanged();
        return this;
      }
      @java.lang.Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @java.lang.Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


    }

    /**
     * Shared empty instance used for identity checks and as the unset value.
     */
    private static final PLdapSettings DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new PLdapSettings();
    }

    public static PLdapSettings getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Parses through the private constructor.
     */
    @Deprecated public static final Parser<PLdapSettings>
        PARSER = new AbstractParser<PLdapSettings>() {
      @java.lang.Override
      public PLdapSettings parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new PLdapSettings(input, extensionRegistry);
      }
    };

    public static Parser<PLdapSettings> parser() {
      return PARSER;
    }

    @java.lang.Override
    public Parser<PLdapSettings> getParserForType() {
      return PARSER;
    }

    @java.lang.Override
    public PLdapSettings getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Per-message descriptors and accessor tables, assigned once in the static block below and read
   * by each type's getDescriptor and internalGetFieldAccessorTable.
   */
  private static final Descriptors.Descriptor
    internal_static_domainauth_PDomainAuthSettings_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable
    internal_static_domainauth_PDomainAuthSettings_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_domainauth_PSamlSettings_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable
    internal_static_domainauth_PSamlSettings_fieldAccessorTable;
  private static final Descriptors.Descriptor
    internal_static_domainauth_PLdapSettings_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable
    internal_static_domainauth_PLdapSettings_fieldAccessorTable;

  /**
   * Returns the file-level descriptor built in the static block; the enums and messages all derive
   * their descriptors from it.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned in the static block below rather than at declaration, so it is not final.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema for this file, split across string literals whose characters stand for
    // byte values; it is parsed just below and must stay in step with the classes above.
    String[] descriptorData = {
      "\n\020DomainAuth.proto\022\ndomainauth\"\301\003\n\023PDoma" +
      "inAuthSettings\022\023\n\013domain_name\030\001 \001(\t\022(\n\004t" +
      "ype\030\002 \001(\0162\032.domainauth.DomainAuthType\0220\n" +
      "\rsaml_settings\030\003 \001(\0132\031.domainauth.PSamlSe" +
      "ttings\0220\n\rldap_settings\030\006 \001(\0132\031.domainau" +
      "th.PLdapSettings\022\032\n\022domain_initializer\030\004 " +
      "\001(\t\022\033\n\023auto_login_redirect\030\005 \001(\010\022\036\n\026requ" +
      "est_sign_algorithm\030\007 \001(\t\022 \n\030group_env_ro" +
      "le_separator\030\010 \001(\t\022\"\n\032group_allow_non_st" +
      "rict_def\030\t \001(\010\022\033\n\023group_attributeName\030\n " +
      "\001(\t\0222\n\014default_role\030\013 \001(\0162\034.domainauth.P" +
      "DomainUserRoles\022\027\n\017domain_disabled\030\014 \001(\010" +
      "\"%\n\rPSamlSettings\022\024\n\014idp_metadata\030\001 \001(\t\"" +
      "U\n\rPLdapSettings\022\020\n\010ldap_url\030\001 \001(\t\022\026\n\016ld" +
      "ap_bind_user\030\002 \001(\t\022\032\n\022ldap_bind_password" +
      "\030\003 \001(\t*7\n\016DomainAuthType\022\010\n\004SAML\020\001\022\021\n\rCU" +
      "STOM_HEADER\020\002\022\010\n\004LDAP\020\003*D\n\020PDomainUserRo" +
      "les\022\r\n\tNO_ACCESS\020\001\022\n\n\006VIEWER\020\002\022\n\n\006MEMBER" +
      "\020\003\022\t\n\005ADMIN\020\004B0\n\035com.welbezo.common.me" +
      "ssagesB\017DomainAuthProto"
    };
    // Parses the bytes into a FileDescriptor; the empty dependency array means this schema draws
    // on no other schema files.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // Message type indexes 0, 1 and 2 must follow the order of the messages in the schema, as the
    // enum indexes do.
    internal_static_domainauth_PDomainAuthSettings_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Each name must match an accessor suffix, for example "DomainName" for getDomainName,
    // hasDomainName and setDomainName, listed in field declaration order; a mismatch breaks
    // reflective access when the accessors are first bound.
    internal_static_domainauth_PDomainAuthSettings_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_domainauth_PDomainAuthSettings_descriptor,
        new String[] { "DomainName", "Type", "SamlSettings", "LdapSettings", "DomainInitializer", "AutoLoginRedirect", "RequestSignAlgorithm", "GroupEnvRoleSeparator", "GroupAllowNonStrictDef", "GroupAttributeName", "DefaultRole", "DomainDisabled", });
    internal_static_domainauth_PSamlSettings_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // A single accessor name for the single metadata field.
    internal_static_domainauth_PSamlSettings_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_domainauth_PSamlSettings_descriptor,
        new String[] { "IdpMetadata", });
    internal_static_domainauth_PLdapSettings_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Accessor names for the three LDAP fields, in declaration order.
    internal_static_domainauth_PLdapSettings_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_domainauth_PLdapSettings_descriptor,
        new String[] { "LdapUrl", "LdapBindUser", "LdapBindPassword", });
  }
}
