/*
 * Defines how the source for a class is fetched, optionally limited to a set of method names.
 * SourceFile holds the result as a package path, source text and blame entries.
 */
package com.welbezo.bugtale.service.providers;

import com.melvelio.source.service.api.dto.BlameDto;
import com.welbezo.bugtale.service.manager.ServiceFace;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface SourceCodeProvider {

    SourceFile getSourceCode(
            ServiceFace serviceFace,
            String classNameSpaceAndWorkspaceHash,
            ClassBytesProvider.ClassBytes classBytes
    );

    SourceFile getSourceCode(
            ServiceFace serviceFace,
            String classNameSpaceAndWorkspaceHash,
            ClassBytesProvider.ClassBytes classBytes,
            Set<String> methodNames
    );

    class SourceFile {
        private final String sourceFullPackagePath;
        private final String sourceCode;
        private final List<BlameDto> blames;

        public SourceFile(String sourceFullPackagePath, String sourceCode) {
            this.sourceFullPackagePath = sourceFullPackagePath;
            this.sourceCode = sourceCode;
            // Plain-source results carry no blame data, so blames is an empty list rather than
            // null.
            this.blames = Collections.emptyList();
        }

        /**
         * Builds the source by joining every line of every blame in order, each followed by a
         * newline; e.g. blames with lines [a, b] and [c] give "a\nb\nc\n". blames must not be
         * null.
         */
        public SourceFile(List<BlameDto> blames, String sourceFullPackagePath) {
            this.sourceFullPackagePath = sourceFullPackagePath;
            StringBuilder sb = new StringBuilder();
            for (BlameDto blame: blames) {
                for (String line: blame.getLines()) {
                    sb.append(line).append("\n");
                }
            }

            this.sourceCode = sb.toString();
            this.blames = blames;
        }

        public String getSourceFullPackagePath() {
            return sourceFullPackagePath;
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public List<BlameDto> getBlames() {
            return blames;
        }
    }
}
