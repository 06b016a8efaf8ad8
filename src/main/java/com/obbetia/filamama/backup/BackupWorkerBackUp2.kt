package com.obbetia.filamama.backup
