/*
 * Contributes two Jackson modules as Spring beans for the application's ObjectMapper. One converts
 * JTS geometries to and from GeoJSON and keeps Z values. The other writes PostgreSQL driver json
 * objects as their raw JSON text instead of as bean properties.
 */
package io.github.tortatix.spatial.analysis.config;

import com.bedatadriven.jackson.datatype.jts.JtsModule3D;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.postgresql.util.PGobject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Jackson 配置：注册到 Spring 的 ObjectMapper
 */
@Configuration
public class JacksonConfig {

    /**
     * JTS 几何与 GeoJSON 互相转换，保留 Z 值
     */
    @Bean
    public Module jtsModule() {
        return new JtsModule3D();
    }

    /**
     * PostgreSQL 的 json 列按其原始 JSON 输出，而不是驱动对象的属性
     */
    @Bean
    public Module pgJsonModule() {
        SimpleModule module = new SimpleModule("PGobjectJson");
        module.addSerializer(PGobject.class, new JsonSerializer<PGobject>() {
            @Override
            public void serialize(PGobject value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // A PGobject holding no text becomes a JSON null rather than being passed to
                // writeRawValue.
                if (value.getValue() == null) {
                    gen.writeNull();
                } else {
                    // The column text is written verbatim, so a stored value such as {"a":1}
                    // appears as a nested object, not as a quoted string.
                    gen.writeRawValue(value.getValue());
                }
            }
        });
        return module;
    }
}
