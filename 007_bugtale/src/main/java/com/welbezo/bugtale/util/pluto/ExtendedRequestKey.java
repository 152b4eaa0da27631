/*
 * Identifies a request within one deployment by pairing a service id, a request key proto and a
 * hashed determinant of machine, agent and deployment hashes. Instances come only from the static
 * from factories, which read either request data or a proto plus a separate service id. toProto
 * writes back just the key and determinant, so the service id travels outside the proto.
 */
package com.welbezo.bugtale.util.pluto;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welbezo.common.messages.KeyProto.PRequestKey;
import com.welbezo.common.messages.KeyProto.PRequestLocation;
import com.welbezo.common.messages.PlutoProto.PExtendedRequestKey;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;

/**
 * An Extended Request Key is an identifier for a request that has happened in a
 * specific deployment. <br>
 * It is composed of a regular request key and a points-determinant.
 * 
 */
public class ExtendedRequestKey {

	/**
	 * Never null or empty, because from rejects such values before the private constructor runs.
	 */
	private final String serviceId;
	private final PRequestKey requestKeyProto;
	private final HashedDeterminant determinant;

	private ExtendedRequestKey(String serviceId, PRequestKey requestKey,
			HashedDeterminant determinant) {
		this.serviceId = serviceId;
		this.requestKeyProto = requestKey;
		this.determinant = determinant;
	}

	public String getServiceId() {
		return serviceId;
	}

	public PRequestKey getRequestKey() {
		return requestKeyProto;
	}

	public HashedDeterminant getDeterminant() {
		return determinant;
	}

	/**
	 * These hash accessors delegate to the determinant, so they need it to be non-null.
	 */
	public long getMachineHash() {
		return determinant.getMachineHash();
	}

	public long getAgentHash() {
		return determinant.getAgentHash();
	}
	
	public long getDeploymentHash() {
		return determinant.getDeploymentHash();
	}

	public PExtendedRequestKey toProto() {
		return PExtendedRequestKey.newBuilder()
				.setRequestKey(this.getRequestKey())
				.setDeterminant(this.getDeterminant().toProto()).build();
	}

	/**
	 * Compares the request key field by field: type, request hash, stack hash, and both the
	 * original and post-filter locations. The service id and determinant are compared as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof ExtendedRequestKey)) {
			return false;
		}
		ExtendedRequestKey other = (ExtendedRequestKey) obj;
		return Objects.equal(serviceId, other.serviceId)
				&& requestKeyProto.getType() == other.requestKeyProto.getType()
				&& requestKeyProto.getRequestHash() == other.requestKeyProto.getRequestHash()
				&& requestKeyProto.getStackHash() == other.requestKeyProto.getStackHash()
				&& locationsEquals(requestKeyProto.getOrigLocation(), other.requestKeyProto.getOrigLocation())
				&& locationsEquals(requestKeyProto.getPostFilterLocation(), other.requestKeyProto.getPostFilterLocation())
				&& determinant.equals(other.getDeterminant());
	}

	/**
	 * Two locations are equal when class name, method name, method descriptor and instruction
	 * index all match.
	 */
	private static boolean locationsEquals(PRequestLocation location1,
			PRequestLocation location2) {

		return location1.getClassName().equals(location2.getClassName())
				&& location1.getMethodName().equals(location2.getMethodName())
				&& location1.getMethodDesc().equals(location2.getMethodDesc())
				&& location1.getInstructionIndex() == location2.getInstructionIndex();
	}

	/**
	 * Hashes only the service id, the original location and the determinant, which is a subset of
	 * what equals compares. Equal keys therefore always hash alike, while keys that differ only in
	 * hashes or post-filter location share a bucket.
	 */
	@Override
	public int hashCode() {
		PRequestLocation location = requestKeyProto.getOrigLocation();
		return Objects.hashCode(serviceId, location.getClassName(), location.getMethodName(),
				location.getMethodDesc(), location.getInstructionIndex(), determinant);
	}

	public static ExtendedRequestKey from(PRequestDataForPluto request) {
		return from(request.getServiceId(), request.getExtendedRequestKey());
	}

	public static ExtendedRequestKey from(String serviceId,
			PExtendedRequestKey proto) {

		return from(serviceId, proto.getRequestKey(),
				HashedDeterminant.fromProto(proto.getDeterminant()));
	}

	/**
	 * Only the service id is validated, and a null or empty one throws IllegalArgumentException.
	 * The request key and determinant are stored as given.
	 */
	public static ExtendedRequestKey from(String serviceId,
			PRequestKey requestKey, HashedDeterminant determinant) {

		if (Strings.isNullOrEmpty(serviceId)) {
			throw new IllegalArgumentException("Got empty service id!");
		}
		return new ExtendedRequestKey(serviceId, requestKey, determinant);
	}

}
