<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/amoroot">
        <html>
            <head><title>Hello <xsl:value-of select="amo-var[@name='name']"/></title></head>
            <body>
                <h1>Dear <xsl:value-of select="amo-var[@name='name']"/>,</h1>
                <p><xsl:value-of select="amo-var[@name='message']"/></p>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
