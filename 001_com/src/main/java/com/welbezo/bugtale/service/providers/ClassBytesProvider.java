package com.welbezo.bugtale.service.providers;

/**
 * Defines two class-byte lookups keyed by a string: one returns the bytes paired with their
 * checksum in ClassBytes, the other returns the bytes alone.
 */
public interface ClassBytesProvider {

    ClassBytes getClassBytesByName(String namespaceAndWorkspaceHash);

    byte[] getClassBytesByChecksum(String classNameSpaceAndWorkspaceHash);

    class ClassBytes {
        private final String checksum;
        private final byte[] bytes;

        public ClassBytes(String checksum, byte[] bytes) {
            this.checksum = checksum;
            this.bytes = bytes;
        }

        public String getChecksum() {
            return checksum;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }
}
