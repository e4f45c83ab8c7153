/*
 * Renders a named StringTemplate into plain-text and HTML email bodies, loading a separate group
 * file for each.
 */
package com.quabevel.team.email.core.sender;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.stringtemplate.v4.STGroupFile;

@Slf4j
public class EmailTemplateProcessor {

    public EmailTemplate process(String templateName, Map<String, Object> templateData) {
        return new EmailTemplate(text(templateName, templateData), html(templateName, templateData));
    }

    private static String text(String templateName, Map<String, Object> templateData) {
        return render(templateName, "txt", templateData);
    }

    private static String html(String templateName, Map<String, Object> templateData) {
        return render(templateName, "html", templateData);
    }

    private static String render(String templateName, String ext, Map<String, Object> templateData) {
        // template group file "<name>.<ext>.stg" using '$' as expression delimiters
        var path = "%s.%s.stg".formatted(templateName, ext);
        // A new group is built on every render, so each process call constructs two.
        var group = new STGroupFile(path, '$', '$');
        // Each group file must define a template named template; the whole data map is passed to
        // it as the single attribute data.
        var st = group.getInstanceOf("template");
        st.add("data", templateData);
        return st.render();
    }
}
