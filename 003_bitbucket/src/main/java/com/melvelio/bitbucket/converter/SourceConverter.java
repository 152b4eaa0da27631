/*
 * Turns a browse-with-blame response into plain file text or into per-commit blame groups. Each
 * blame entry is joined to the line texts it covers, using its 1-based start line and line span.
 */
package com.melvelio.bitbucket.converter;

import com.melvelio.bitbucket.model.source.Blame;
import com.melvelio.bitbucket.model.source.Line;
import com.melvelio.bitbucket.model.source.SourceResponse;
import com.melvelio.source.service.api.dto.BlameDto;
import com.melvelio.source.service.api.dto.CommitDto;
import com.melvelio.source.service.api.dto.SourceDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class SourceConverter {

    public static SourceDto convert(SourceResponse sourceResponse) {
        SourceDto sourceDto = new SourceDto();
        StringBuilder content = new StringBuilder();
        for (Line line : sourceResponse.getLines()) {
            // A newline follows every line, the last one included; an empty line list gives an
            // empty string.
            content.append(line.getText()).append("\n");
        }
        sourceDto.setContent(content.toString());
        return sourceDto;
    }

    public static List<BlameDto> convert(SourceResponse sourceResponse, boolean withBlame) {
        List<BlameDto> result = new ArrayList<>();
        // Produces one BlameDto per blame entry, in the response's order.
        for (Blame blame : sourceResponse.getBlame()) {
            BlameDto blameDto = convert(blame, sourceResponse.getLines());
            result.add(blameDto);
        }
        return result;
    }

    private static BlameDto convert(Blame blame, List<Line> lines) {
        CommitDto commit = new CommitDto();
        commit.setCommit(blame.getCommitId());
        commit.setCommitUrl(blame.getCommitUrl());
        commit.setAuthor(blame.getAuthor().getName());
        commit.setAvatarUrl(blame.getAuthor().getAvatarUrl());
        commit.setMessage(blame.getMessage());

        // The author timestamp is read as epoch milliseconds and printed with Date.toString in the
        // JVM's default time zone.
        Date date = new Date(blame.getAuthorTimestamp());
        commit.setTimestamp(date.toString());

        BlameDto blameDto = new BlameDto();
        blameDto.setCommit(commit);

        int fromIndex = blame.getLineNumber() - 1;
        int toIndex = fromIndex + blame.getSpannedLines();
        List<Line> commitLines = lines.subList(fromIndex, toIndex);
        List<String> sLines = commitLines.stream().map(line -> line.getText()).collect(Collectors.toList());
        blameDto.setLines(sLines);
        return blameDto;
    }

}
