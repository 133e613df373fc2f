/*
 * Shows a group's synonyms and can replace them. If a synonyms parameter is sent, it is parsed
 * into word pairs and saved for the group's owner directory, and that directory's indexes are
 * updated. In every case, the synonym file found for that directory is then copied to the
 * response, or an empty synonyms element is written if there is none.
 */
package com.obvavik.search.flint;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The request must carry a database and a group, which the getGroup and getDatabase calls below
 * depend on.
 */
@Requires(database = true, group = true)
public final class SaveSynonyms implements Generator, SingleCheck {

  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    assert(group != null);
    return new ConfigureProjectCheck(group);
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert(group != null);
    // The owner directory is the key used both to save synonyms and to update indexes.
    String template = group.getOwnerDirectory();
    Database db = req.getDatabase();

    // Save new file if provided
    String synonyms = req.getParameter(StandardParameters.synonyms);
    if (synonyms != null) {
      Map<String,String> words = new HashMap<>();
      // The pipe is escaped because split takes a regular expression. For example
      // "car:auto|bike:cycle" gives two pairs.
      for (String s : synonyms.split("\\|")) {
        String[] parts = s.split(":");
        // "a:b:c" keeps only a→b. "a:" splits to just ["a"], since split drops trailing empty
        // strings, so it is skipped, as is ":b" with its empty key.
        if (parts.length > 1 && !Strings.isEmpty(parts[0])) {
          words.put(parts[0], parts[1]);
        }
      }
      IndexAnalyzers.saveSynonyms(template, words);
      // Runs after the save so the update uses the new synonyms.
      IndexMaster.getInstance().updateTemplateIndexes(template, db);
    }

    // Send file back to the client
    File synonymsFile = IndexAnalyzers.getSynonymFile(template);
    if (synonymsFile != null && synonymsFile.exists() && synonymsFile.isFile()) {
      try (FileInputStream in = new FileInputStream(synonymsFile)) {
        IOUtils.copy(in, res.getPrinter(), StandardCharsets.UTF_8);
      }
    } else {
      // The response is never empty when there is no synonym file.
      res.getXMLWriter().emptyElement("synonyms");
    }
  }
}
