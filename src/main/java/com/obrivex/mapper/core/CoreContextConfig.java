package com.obrivex.mapper.core;

import com.obrivex.mapper.core.converter.LayerConverter;
import com.obrivex.mapper.core.converter.MarkerCollectionConverter;
import com.obrivex.mapper.core.converter.SettingsConverter;
import com.obrivex.mapper.core.entity.Layer;
import com.obrivex.mapper.core.entity.MarkerCollection;
import com.obrivex.mapper.core.entity.Settings;
import com.obrivex.uiextension.SpringConfig;
import com.thoughtworks.xstream.security.ExplicitTypePermission;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.xstream.XStreamMarshaller;

@Configuration
@ComponentScan("com.obrivex.mapper")
public class CoreContextConfig extends SpringConfig {

    @Bean
    public XStreamMarshaller xStreamMarshaller() {
        XStreamMarshaller x = new XStreamMarshaller();
        // The same three entity types get a converter and a read permission on the next lines, so
        // a newly persisted entity needs an entry in all three lists.
        x.setAnnotatedClasses(Layer.class, Settings.class, MarkerCollection.class);
        x.setConverters(new LayerConverter(), new SettingsConverter(), new MarkerCollectionConverter());
        x.setTypePermissions(new ExplicitTypePermission(new Class[] {Layer.class, Settings.class, MarkerCollection.class}));
        return x;
    }

}
