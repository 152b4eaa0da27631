/*
 * Holds a tag name; Lombok equality by name lets tests compare tag sets.
 */
package com.melvelio.source.service.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagDto
{
    private String name;
}
