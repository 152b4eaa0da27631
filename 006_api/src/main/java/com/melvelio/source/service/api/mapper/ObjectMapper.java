/*
 * Converts objects between classes using a JMapper API configuration built from Mapping entries.
 * register replaces that configuration with one mapped class per entry, which maps all fields
 * globally except those given explicit to/from pairs. map builds a JMapper from the target class,
 * the object's runtime class and that configuration. The collection overload applies it to each
 * element and gathers the results into a set.
 */
package com.melvelio.source.service.api.mapper;

import com.googlecode.jmapper.JMapper;
import com.googlecode.jmapper.api.Global;
import com.googlecode.jmapper.api.JMapperAPI;
import com.googlecode.jmapper.api.MappedClass;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ObjectMapper
{
    /**
     * Starts empty and is rebuilt on every register call.
     */
    private JMapperAPI jmapper;

    public ObjectMapper() {
        this.jmapper = new JMapperAPI();
    }

    public void register(Mapping... mappings) {

        // Starting fresh means each call discards earlier registrations, so every class must be
        // passed in the same call.
        this.jmapper = new JMapperAPI();

        for (Mapping mapping : mappings) {

            // global() maps every field but those given a pair. Each attribute pair below adds the
            // "to" field of this class, linked to the "from" field.
            Global global = JMapperAPI.global();
            if (mapping.getAttributeMappings() != null) {
                // Excluding the to names keeps the global rule from also binding those fields.
                global.excludedAttributes(Arrays.stream(mapping.getAttributeMappings()).map(AttributeMapping::getTo).toArray(String[]::new));
            }
            MappedClass mappedClass = JMapperAPI.mappedClass(mapping.getClazz()).add(global);

            if (mapping.getAttributeMappings() != null) {

                for (AttributeMapping attributeMapping : mapping.getAttributeMappings()) {
                    mappedClass.add(JMapperAPI.attribute(attributeMapping.getTo()).value(attributeMapping.getFrom()));
                }
            }


            jmapper.add(mappedClass);
        }

    }


    /**
     * Results go into a set, so input order is lost and results that are equal collapse into one
     * element.
     */
    public <T, S> Set<S> map(Collection< T > objects, Class< S > to) {

        return  objects.stream().map((Function<T, S >) o -> map(o, to)).collect(Collectors.toSet());

    }

    @SuppressWarnings("unchecked")
    public <T, S> S map(T object, Class< S > to) {

        // The source type is the runtime class, so a subclass instance is mapped as that subclass,
        // not as the declared type.
        Class<T> from =  ((Class<T>) object.getClass());

        final JMapper<S, T> mapper = new JMapper(to, from, jmapper);

        return mapper.getDestination(object);

    }


    /**
     * One class to configure. A null pair array, as left by the one-argument constructor, means
     * only the global rule applies.
     */
    public static class Mapping {
        private Class<?> clazz;
        private AttributeMapping[] attributeMappings;

        public Mapping(Class<?> clazz) {
            this.clazz = clazz;
        }

        public Mapping(Class<?> clazz, AttributeMapping... attributeMappings) {
            this.clazz = clazz;
            this.attributeMappings = attributeMappings;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public void setClazz(Class<?> clazz) {
            this.clazz = clazz;
        }

        public AttributeMapping[] getAttributeMappings() {
            return attributeMappings;
        }

        public void setMappings(AttributeMapping[] attributeMappings) {
            this.attributeMappings = attributeMappings;
        }
    }


    /**
     * One explicit field link: to names the field set on the registered class, from the field its
     * value comes from.
     */
    public static class AttributeMapping {
        String to;
        String from;

        public AttributeMapping() {
        }

        public AttributeMapping(String to, String from) {
            this.to = to;
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }
}
