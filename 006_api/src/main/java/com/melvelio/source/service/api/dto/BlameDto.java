package com.melvelio.source.service.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One commit and the lines of a file it last touched.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlameDto
{
    private CommitDto commit;
    private List<String> lines;
}
